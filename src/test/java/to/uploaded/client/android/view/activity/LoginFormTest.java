/*
 * Robolectric tests of the login form's local behaviour. An empty user name or password must show
 * the form error toast, open no dialog and keep the activity open. The forgot-password button must
 * start a view intent for the configured URL.
 */
package to.uploaded.client.android.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import to.uploaded.client.android.R;
import to.uploaded.client.android.support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest extends AppTestSupport {

    private LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
    }

    @Test
    public void emptyFieldShowsFormErrorAndSendsNoRequest() {
        // Two cases, first an empty password and then an empty user name; each case gets a fresh
        // activity.
        String[][] forms = { { USER, "" }, { "", PASSWORD } };
        for (int i = 0; i < forms.length; i++) {
            LoginActivity activity = login();
            ((EditText) activity.findViewById(R.id.field_username)).setText(forms[i][0]);
            ((EditText) activity.findViewById(R.id.field_password)).setText(forms[i][1]);
            activity.findViewById(R.id.button_login).performClick();
            // Runs the work posted to the main looper, so any toast or dialog the click schedules
            // exists before the asserts.
            shadowOf(Looper.getMainLooper()).idle();
            // The toast count keeps growing across loop iterations within the test, so case i
            // expects i + 1 toasts: 1 after the first form, 2 after the second.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.err_login_form), ShadowToast.getTextOfLatestToast());
            // The test takes a missing dialog as the sign that no login request was started.
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void forgotPasswordOpensTheUrl() {
        LoginActivity activity = login();
        activity.findViewById(R.id.button_forgot_pw).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.forgot_pw_url), intent.getDataString());
    }
}
