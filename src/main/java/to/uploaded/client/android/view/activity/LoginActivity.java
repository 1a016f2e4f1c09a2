/*
 * Collects a username and password, logs in through IAPIClient on a background thread, and reports
 * the outcome to the caller as the activity result. A non-cancelable progress dialog covers the
 * wait. On success the account id, password and access token are saved in Settings; on any failure
 * the result is RESULT_CANCELED. The activity finishes either way.
 */
package to.uploaded.client.android.view.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import to.uploaded.client.android.R;
import to.uploaded.client.android.api.APIError;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.impl.response.LoginResponse;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.util.IntentUtil;

/**
 * Login activity
 * 
 */
@ContentView(R.layout.act_login)
public class LoginActivity extends RoboActivity {
    /**
     * ID of the login progress dialog
     */
    private static final int DIALOG_LOGIN_PROGRESS = 101;

    /**
     * Button (forgot password)
     */
    @InjectView(R.id.button_forgot_pw)
    private Button buttonForgotPassword;

    /**
     * Button (login)
     */
    @InjectView(R.id.button_login)
    private Button buttonLogin;

    /**
     * Field (password)
     */
    @InjectView(R.id.field_password)
    private EditText fieldPassword;

    /**
     * Field (username)
     */
    @InjectView(R.id.field_username)
    private EditText fieldUsername;

    /**
     * Login dialog
     */
    private ProgressDialog loginDialog;

    /**
     * API client
     */
    @Inject
    private IAPIClient apiClient;

    /**
     * Settings
     */
    @Inject
    private Settings settings;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens the URL held in the forgot_pw_url string resource.
                IntentUtil.openUrl(LoginActivity.this, getString(R.string.forgot_pw_url));
            }
        });

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Invalid input only shows a toast and starts no request.
                if (validateFields()) {
                    final Intent loginIntent = getIntent();
                    // Throws IllegalArgumentException if the activity has no intent; nothing is
                    // read from the intent afterwards.
                    Validate.notNull(loginIntent);
                    final String username = fieldUsername.getText().toString();
                    final String password = fieldPassword.getText().toString();
                    // showDialog creates loginDialog through onCreateDialog before the task
                    // starts, so onPostExecute can dismiss it without a null check.
                    showDialog(DIALOG_LOGIN_PROGRESS);
                    new AsyncTask<Void, Void, LoginResponse>() {
                        @Override
                        protected LoginResponse doInBackground(final Void... params) {
                            LoginResponse loginResponse = null;
                            try {
                                // Runs off the UI thread; any exception leaves loginResponse null,
                                // which onPostExecute treats as failure.
                                loginResponse = apiClient.login(username, password);
                            } catch (final APIError apiError) {
                                // An APIError also wipes any stored credentials and token, so a
                                // rejected login leaves the app logged out; other exceptions only
                                // show their message.
                                settings.clearCredentials();
                                settings.clearAuthToken();
                                message(apiError.getMessage());
                            } catch (final Exception e) {
                                message(e.getMessage());
                            }
                            return loginResponse;
                        }

                        @Override
                        protected void onPostExecute(final LoginResponse loginResponse) {
                            // A response without an access token counts as a failure, the same as
                            // no response.
                            if (loginResponse == null || StringUtils.isEmpty(loginResponse.getAccessToken())) {
                                setResult(RESULT_CANCELED);
                            } else {
                                // The credentials are stored from the response's id, not the typed
                                // username, together with the typed password.
                                settings.setCredentials(loginResponse.getId(), password);
                                settings.setAuthToken(loginResponse.getAccessToken());
                                setResult(RESULT_OK);
                            }
                            // The dialog is dismissed and the activity finished on both paths, so
                            // the caller always gets control back through its result.
                            loginDialog.dismiss();
                            finish();
                        }
                    }.execute();
                } else {
                    message(getString(R.string.err_login_form));
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_LOGIN_PROGRESS:
                loginDialog = new ProgressDialog(this);
                loginDialog.setTitle(R.string.dlg_login_title);
                loginDialog.setMessage(getString(R.string.dlg_login_message));
                loginDialog.setIndeterminate(true);
                // Not cancelable, so the user cannot leave the dialog while the request runs.
                loginDialog.setCancelable(false);
                dialog = loginDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Validates the currently entered form field values
     * 
     * @return {@code true} if the fields are verified, otherwise {@code false}
     */
    private boolean validateFields() {
        // Any non-empty text passes, including text that is only spaces.
        return StringUtils.isNotEmpty(fieldUsername.getText().toString())
                        && StringUtils.isNotEmpty(fieldPassword.getText().toString());
    }

    /**
     * Shows an info message in a toast
     * 
     * @param message the message to show
     */
    private void message(final String message) {
        // Posted to the UI thread because doInBackground also calls this, and the toast must be
        // shown from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

}
