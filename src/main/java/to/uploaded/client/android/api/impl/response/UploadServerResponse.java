package to.uploaded.client.android.api.impl.response;

import to.uploaded.client.android.api.impl.response.base.APIResponse;

/**
 * The upload server to send files to: its URL, ending in "/".
 */
public class UploadServerResponse extends APIResponse {
    private String host;

    public String getHost() {
        return host;
    }
}
