/*
 * Carries the account's id, name and email as the server returns them; UserInfoActivity puts these
 * three values into its text views.
 */
package to.uploaded.client.android.api.impl.response;

import to.uploaded.client.android.api.impl.response.base.APIResponse;

/**
 * The account of the logged-in user.
 */
public class UserInfoResponse extends APIResponse {
    private String id;
    private String name;
    private String email;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
