package to.uploaded.client.android.api.impl.response;

import to.uploaded.client.android.api.impl.response.base.APIResponse;

/**
 * The link that serves the file's bytes.
 */
public class DownloadStartResponse extends APIResponse {
    private String link;

    public String getLink() {
        return link;
    }
}
