/*
 * Robolectric tests of the login screen. A helper opens the activity, types a user name and
 * password and taps login. Each test then waits for the activity to finish. It checks the result
 * code, and what Settings holds afterwards: credentials, token and session cookies.
 */
package to.uploaded.client.android.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import to.uploaded.client.android.R;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    /**
     * Builds a fresh LoginActivity from an empty intent, fills both fields and clicks login;
     * callers must wait for the activity to finish before checking anything.
     */
    private LoginActivity submit(final String user, final String password) {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        ((EditText) activity.findViewById(R.id.field_username)).setText(user);
        ((EditText) activity.findViewById(R.id.field_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    @Test
    public void loginKeepsCredentialsTokenAndSessionCookies() {
        final LoginActivity activity = submit(USER, PASSWORD);
        waitFor(() -> activity.isFinishing());
        final Settings settings = inject(Settings.class);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(userId, settings.userId());
        assertEquals(PASSWORD, settings.password());
        // Only presence is checked, because the test does not fix the values of the token or of
        // the two session ids.
        assertNotNull(settings.authToken());
        assertNotNull(settings.phpSessionId());
        assertNotNull(settings.loginSessionId());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndClearsCredentials() {
        final Settings settings = inject(Settings.class);
        // Old credentials are stored first, so the failed login must clear existing ones, not
        // merely leave new ones unsaved.
        settings.setCredentials("old", "old");
        final LoginActivity activity = submit(USER, "wrong");
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(settings.hasCredentials());
        // Only the error code inside the toast is compared, not the whole message text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(Error Code: 3)"));
    }
}
