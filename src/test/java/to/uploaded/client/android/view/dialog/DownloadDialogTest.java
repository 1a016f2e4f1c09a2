/*
 * Robolectric tests of the download dialog opened by tapping a file on the home list. One test
 * follows the fetching-info message, a three-second countdown and the download into
 * Downloads/UploadedNet. It then checks the saved path in the database and the opening in a viewer
 * app. Another test checks the warnings for too little free space and for an unknown file type,
 * and the toast when no app can open the file. A third test checks that stopping a countdown
 * reports a cancel rather than a finish.
 */
package to.uploaded.client.android.view.dialog;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import to.uploaded.client.android.R;
import to.uploaded.client.android.support.AppTestSupport;
import to.uploaded.client.android.task.CancleableCountDownTask;
import to.uploaded.client.android.util.DBUtil;
import to.uploaded.client.android.view.activity.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest extends AppTestSupport {
    /**
     * Filled by homeWithFile and compared by downloaded with the saved file; 20000 bytes.
     */
    private final byte[] content = new byte[20000];
    private HomeActivity home;
    private ListView list;

    private String homeWithFile(final String name, final int freeBlocks) {
        logIn();
        // Byte values cycle through 0..250 rather than being all zero, so a shifted or cut-off
        // download fails the byte comparison.
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i % 251);
        }
        final String id = server.addFile(userId, "0", name, content);
        // Free space is set before home is built, so it is in place by the time a file is tapped.
        freeSpace(freeBlocks);
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        list = (ListView) home.findViewById(R.id.file_list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // measure(0, 0) gives both sides an unspecified size; the layout at 480×800 then creates
        // the row for getChildAt(0).
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return id;
    }

    private static void freeSpace(final int blocks) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The external storage root reports the same count for total, free and available blocks;
        // the test's own note reads 4 blocks as 16 kB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    private void tapFile() {
        // Clicks the single row with its adapter item id, as a real tap would pass it.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
    }

    private static String text(final DownloadDialog dialog, final int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private File downloaded(final DownloadDialog dialog, final String name) throws Exception {
        // The positive button turns enabled once the download is done; the saved bytes in
        // Downloads/UploadedNet must then equal the seeded content.
        waitFor(() -> dialog.getButton(BUTTON_POSITIVE).isEnabled());
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "UploadedNet/" + name);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        return file;
    }

    @Test
    public void waitsDownloadsRegistersAndOpensTheFile() throws Exception {
        // A made-up viewer activity with a filter for ACTION_VIEW of text/plain, plus the txt to
        // text/plain mapping, lets the app resolve an opener for Notes.txt.
        final ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        final IntentFilter viewsText = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        viewsText.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, viewsText);
        shadowOf(app()).checkActivities(true); // as on a device: only installed apps are started
        // The server is given a waiting time before the download may start; the dialog's countdown
        // then begins at 3.
        server.setWaitingTime(1);
        final String id = homeWithFile("Notes.txt", 1000);
        tapFile();
        final DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.dlg_download_message_fetching_info), text(dialog, R.id.lbl_message));

        // While the countdown runs, the positive button stays disabled; one looper second moves
        // the message from 3 to 2.
        waitFor(() -> text(dialog, R.id.lbl_message).equals(home.getString(R.string.dlg_download_message_waiting_time, 3)));
        assertFalse(dialog.getButton(BUTTON_POSITIVE).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(home.getString(R.string.dlg_download_message_waiting_time, 2), text(dialog, R.id.lbl_message));
        // The looper clock is simulated, so a real second passes here before the remaining two
        // looper seconds end the countdown and start the download.
        Thread.sleep(1000); // the server counts the waiting time in real time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The file is saved as notes.txt, in lower case, although the server name is Notes.txt.
        final File file = downloaded(dialog, "notes.txt");
        assertTrue(text(dialog, R.id.lbl_progress_display).endsWith("(100%)"));
        // The saved path is stored in the database under the file id, which the later tap uses to
        // open the copy at once.
        assertEquals(file.getAbsolutePath(), DBUtil.getFilepathForFile(home.getContentResolver(), id));

        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("text/plain", view.getType());

        tapFile(); // already downloaded: opens at once
        assertFalse(dialog.isShowing());
        view = shadowOf(home).getNextStartedActivity();
        assertEquals(Uri.fromFile(file), view.getData());
    }

    @Test
    public void tooLittleSpaceOrUnknownTypeAsksFirst() throws Exception {
        // data.xyz serves both checks: first too little space, then an extension with no known
        // MIME type.
        homeWithFile("data.xyz", 4); // 16 kB free for 20 kB
        tapFile();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.dlg_insufficient_space_title), shadowOf(alert).getTitle().toString());

        // With enough space, the next tap gets past the space check and reaches the type warning;
        // confirming it downloads anyway.
        freeSpace(1000);
        tapFile();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.dlg_unsupported_filetype_title), shadowOf(alert).getTitle().toString());
        alert.getButton(BUTTON_POSITIVE).performClick();
        // Runs the posted work that replaces the alert with the download dialog.
        shadowOf(Looper.getMainLooper()).idle();
        final DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        downloaded(dialog, "data.xyz");

        shadowOf(app()).checkActivities(true); // as on a device: no installed app views .xyz
        final String noApp = home.getString(R.string.err_no_app_to_open, "data.xyz");
        dialog.getButton(BUTTON_POSITIVE).performClick();
        assertEquals(noApp, ShadowToast.getTextOfLatestToast());
        // The reset makes the next assert see only the toast from the second tap.
        ShadowToast.reset();
        tapFile(); // the downloaded copy is opened at once
        assertEquals(noApp, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stoppedCountDownReportsTheCancel() {
        final List<String> calls = new ArrayList<String>();
        // Three seconds in steps of one second; onTick is left empty since only the end callbacks
        // matter.
        final CancleableCountDownTask countDown = new CancleableCountDownTask(3000, 1000) {
            @Override public void onTick(final long millisUntilFinished) { }
            @Override protected void onCountDownFinished() { calls.add("finished"); }
            @Override protected void onCountDownCanceled() { calls.add("canceled"); }
        };
        countDown.start();
        countDown.stopCountDown();
        // Advancing five seconds, past the three-second total, shows the stopped countdown never
        // reports a finish, only the single cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("canceled"), calls);
    }
}
