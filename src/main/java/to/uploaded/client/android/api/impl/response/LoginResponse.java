package to.uploaded.client.android.api.impl.response;

import to.uploaded.client.android.api.impl.response.base.APIResponse;

/**
 * Response to a login call: the account id and the access token for the other calls.
 */
public class LoginResponse extends APIResponse {
    private String id;
    private String accessToken;

    public String getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
