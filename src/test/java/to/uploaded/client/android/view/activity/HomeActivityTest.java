/*
 * Checks how HomeActivity starts up. With no stored credentials it hands over to LoginActivity.
 * After logIn() it lists the root folder from the test server, with folders before files and each
 * file's size as its subtitle.
 */
package to.uploaded.client.android.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import to.uploaded.client.android.R;
import to.uploaded.client.android.support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

    @Test
    public void startWithoutCredentialsOpensLogin() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rootFolderListsFoldersFirst() {
        logIn();
        server.addFile(userId, "0", "a.txt", new byte[1500]);
        server.addFolder(userId, "0", "zeta");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.file_list_view);
        // Waits until both entries are in the adapter, then lays out the list so that its row
        // views exist.
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // zeta was added after a.txt but is listed first, because folders come before files.
        assertEquals("zeta", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("a.txt", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // 1500 bytes is shown as 1.5 kB, since sizes are counted in units of 1000.
        assertEquals("1.5 kB", ((TextView) list.getChildAt(1).findViewById(R.id.subtitle)).getText().toString());
    }
}
