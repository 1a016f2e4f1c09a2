package to.uploaded.client.android.api.impl.response;

import to.uploaded.client.android.api.impl.response.base.APIResponse;

/**
 * Response to a folder create call; the new folder shows up with the next sync of its parent.
 */
public class CreateFolderResponse extends APIResponse {
}
