/*
 * Screen that loads the logged-in account from the API, shows its name, id and email, and logs the
 * user out. The injected views are used right after super.onCreate, which sets the @ContentView
 * layout and fills the @InjectView and @Inject fields. The user-info call runs in an APIAsyncTask
 * whose success hook fills the views and whose failure hook shows a toast. Logout deletes local
 * entries and stored login data in a background task, then returns to HomeActivity.
 */
package to.uploaded.client.android.view.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import to.uploaded.client.android.R;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.impl.response.UserInfoResponse;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.task.APIAsyncTask;
import to.uploaded.client.android.util.DBUtil;
import to.uploaded.client.android.util.DialogUtil;
import to.uploaded.client.android.view.activity.base.RoboSherlockFragmentActivity;
import to.uploaded.client.android.view.fragment.OperationInProgressDialogFragment;

/**
 * Shows the account of the logged-in user and logs out.
 */
@ContentView(R.layout.act_user_info)
public class UserInfoActivity extends RoboSherlockFragmentActivity {

    @InjectView(R.id.user_name)
    private TextView userNameView;

    @InjectView(R.id.user_id)
    private TextView userIdView;

    @InjectView(R.id.user_email)
    private TextView userEmailView;

    @InjectView(R.id.button_logout)
    private Button buttonLogout;

    @Inject
    private IAPIClient apiClient;

    @Inject
    private Settings settings;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                logout();
            }
        });

        // The token is read once, before the task starts, and callAPI uses this captured copy.
        final String authToken = settings.authToken();
        new APIAsyncTask<UserInfoResponse>() {
            @Override
            protected UserInfoResponse callAPI() {
                return apiClient.getUserInfo(authToken);
            }

            @Override
            protected void onSuccess(final UserInfoResponse userInfo) {
                // The three response fields go into the views as they are, without checks.
                userNameView.setText(userInfo.getName());
                userIdView.setText(userInfo.getId());
                userEmailView.setText(userInfo.getEmail());
            }

            @Override
            protected void onException(final Exception exception) {
                // On failure only the exception message is shown; the views keep the text from the
                // layout.
                Toast.makeText(UserInfoActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * Clears credentials, token and the user's local entries, then returns to the home screen,
     * which asks for a login.
     */
    private void logout() {
        // The progress dialog stays up until onPostExecute dismisses it after the background work
        // ends.
        final OperationInProgressDialogFragment logoutDialog = DialogUtil.createLogoutOperationInProgressDialog(this);
        logoutDialog.show(getSupportFragmentManager(), "logoutDialog");
        // The owner id is read before the task clears the credentials, because the local entries
        // are deleted by this owner.
        final String owner = settings.userId();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                // Order matters: rows first, while the owner is known, then the stored
                // credentials, then the token.
                DBUtil.deleteFileSystemEntriesForOwner(getContentResolver(), owner);
                settings.clearCredentials();
                settings.clearAuthToken();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                logoutDialog.dismiss();
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity to the front and drops
                // the activities above it; finish also ends this screen.
                startActivity(new Intent(UserInfoActivity.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }.execute();
    }
}
