package to.uploaded.client.android.api.impl.response;

import to.uploaded.client.android.api.impl.response.base.APIResponse;

/**
 * Result for one entry of a delete call; a non-null err marks that entry as failed.
 */
public class FileSystemEntryManipulationResult extends APIResponse {
}
