package to.uploaded.client.android.api.impl.response;

import to.uploaded.client.android.api.impl.response.base.APIResponse;

/**
 * Response to a rename call, carrying the name as the server stored it.
 */
public class RenameResponse extends APIResponse {
    private String name;

    public String getName() {
        return name;
    }
}
