/*
 * Robolectric tests of the account screen. One test logs in, opens home with one file of the user
 * and adds a content-provider row of another owner. It then opens the account screen from the
 * menu, checks the shown account data and logs out. It expects only the user's rows to be gone and
 * a new home screen to send the user to login. The other test stores a token the server rejects
 * and expects an error toast instead of account data.
 */
package to.uploaded.client.android.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import to.uploaded.client.android.R;
import to.uploaded.client.android.account.contentprovider.UploadedToContentProvider;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.support.AppTestSupport;
import to.uploaded.client.android.view.fragment.OperationInProgressDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest extends AppTestSupport {

    private static String text(final UserInfoActivity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts rows of the file-system content URI whose owner column equals the given value; the
     * cursor is closed before returning so repeated calls leave none open.
     */
    private int rowsOf(final String owner) {
        final Cursor c = app().getContentResolver().query(UploadedToContentProvider.FS_CONTENT_URI, null, "owner = ?",
                new String[] { owner }, null);
        final int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void accountMenuShowsTheAccountAndLogoutClearsItAndAsksForLogin() {
        final Settings settings = logIn();
        server.addFile(userId, "0", "a.txt", new byte[10]);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waiting for the single listed file makes sure home has loaded the user's listing before
        // the menu is used and the foreign row is added.
        waitFor(() -> ((ListView) home.findViewById(R.id.file_list_view)).getAdapter().getCount() == 1);
        // A row owned by another user, bob, which logout must leave in place; the last asserts
        // compare rowsOf for both owners.
        final ContentValues other = new ContentValues();
        other.put("id", "x1");
        other.put("owner", "bob");
        other.put("type", "file");
        other.put("title", "b.txt");
        app().getContentResolver().insert(UploadedToContentProvider.FS_CONTENT_URI, other);

        // onOptionsItemSelected takes an ActionBarSherlock menu item, so the Robolectric item is
        // wrapped; the started intent is only recorded by the shadow and launched by hand below.
        home.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.menu_account)));
        final Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), started.getComponent().getClassName());
        final UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, started).setup().get();
        waitFor(() -> USER.equals(text(info, R.id.user_name)));
        assertEquals(userId, text(info, R.id.user_id));
        assertEquals("alice@example.org", text(info, R.id.user_email));

        info.findViewById(R.id.button_logout).performClick();
        // Runs the pending fragment transaction so the dialog added by the logout click can be
        // found by its tag.
        info.getSupportFragmentManager().executePendingTransactions();
        final OperationInProgressDialogFragment dialog = (OperationInProgressDialogFragment) info
                .getSupportFragmentManager().findFragmentByTag("logoutDialog");
        assertTrue(dialog.isShowing());
        // The progress dialog must be up while logout runs and gone once the activity finishes.
        waitFor(() -> info.isFinishing());
        assertFalse(dialog.isShowing());
        assertFalse(settings.hasCredentials());
        assertNull(settings.authToken());
        // Logout deletes only the rows of the logged-out user; bob's single row remains.
        assertEquals(0, rowsOf(userId));
        assertEquals(1, rowsOf("bob"));

        final Intent back = shadowOf(info).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        final HomeActivity again = Robolectric.buildActivity(HomeActivity.class, back).setup().get();
        // A home screen built from the intent logout started now has no credentials and at once
        // starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedTokenShowsTheErrorInsteadOfTheAccount() {
        // logIn returns the Settings; replacing the token with an unknown value makes the account
        // request fail.
        logIn().setAuthToken("expired");
        final UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, new Intent()).setup().get();
        // A null toast text means no toast yet, so this waits for the first one.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(Error Code: 4)"));
        // The name field stays empty because no account data arrived.
        assertTrue(text(info, R.id.user_name).isEmpty());
    }
}
