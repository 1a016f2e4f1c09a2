/*
 * Robolectric end-to-end tests of uploading pictures. A fake media provider serves two temporary
 * JPEG files. Helpers go from home into a server folder, open the upload overview, start the
 * upload service and tap cells in the media chooser. The tests then follow the list rows, the
 * notification and the progress events on the bus, and finally list the folder through the API to
 * check names and sizes. The second test covers an empty choice, an upload into a deleted folder
 * and cancel-all.
 */
package to.uploaded.client.android.view.activity.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import to.uploaded.client.android.R;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.impl.dto.v4.FileSystemEntry;
import to.uploaded.client.android.messaging.event.UploadJobProgressEvent;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.service.UploadService;
import to.uploaded.client.android.support.AppTestSupport;
import to.uploaded.client.android.view.activity.HomeActivity;
import to.uploaded.client.android.view.adapter.UploadJobAdapter;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestSupport {

    /** The device's MediaStore: two pictures (_id, datetaken, _data). */
    public static class Pictures extends ContentProvider {
        static Object[][] rows;

        /**
         * The provider is read-only: inserts give null, deletes and updates report zero rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(final Uri uri) { return null; }
        @Override public Uri insert(final Uri uri, final ContentValues values) { return null; }
        @Override public int delete(final Uri uri, final String s, final String[] a) { return 0; }
        @Override public int update(final Uri uri, final ContentValues v, final String s, final String[] a) { return 0; }

        /**
         * Returns only the requested columns, in projection order, taking _id from index 0,
         * datetaken from 1 and any other column from 2. Selection text and sort order are ignored.
         * With selection args, only the row whose _id equals args[0] is returned: args {"2"} gives
         * the second picture.
         */
        @Override
        public Cursor query(final Uri uri, final String[] projection, final String s, final String[] args, final String order) {
            final MatrixCursor cursor = new MatrixCursor(projection);
            for (final Object[] row : rows) {
                if (args == null || args[0].equals(row[0].toString())) {
                    final MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (final String column : projection) {
                        builder.add(row["_id".equals(column) ? 0 : "datetaken".equals(column) ? 1 : 2]);
                    }
                }
            }
            return cursor;
        }
    }

    private File first;
    private File second;

    @Before
    public void pictures() throws Exception {
        // Sizes of 3000 and 70000 bytes let the server listing tell the two uploads apart;
        // deleteOnExit removes the files when the JVM ends.
        first = File.createTempFile("one", ".jpg");
        second = File.createTempFile("two", ".jpg");
        first.deleteOnExit();
        second.deleteOnExit();
        Files.write(first.toPath(), new byte[3000]);
        Files.write(second.toPath(), new byte[70000]);
        Pictures.rows = new Object[][] { { 1L, 2000L, first.getPath() }, { 2L, 1000L, second.getPath() } };
        // "media" is the MediaStore authority, so the chooser's MediaStore queries reach this
        // provider.
        Robolectric.setupContentProvider(Pictures.class, "media");
    }

    private String notice() {
        // Title of the notification posted with id 123, the one the upload tests read.
        return shadowOf(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123)).getContentTitle().toString();
    }

    /**
     * Lists and grids only create their child views during layout, so this measures and lays out
     * at exactly 480×800 before getChildAt is used.
     */
    private static <V extends View> V layout(final V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    private static String text(final View row, final int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Home at the root, tap the folder, menu upload; then the host starts the UploadService. */
    private ActivityController<UploadOverviewActivity> openUploadsInFolder() {
        // The root listing must hold exactly one entry, the folder the test added; clicking it
        // starts a second HomeActivity for that folder.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        final ListView files = (ListView) home.findViewById(R.id.file_list_view);
        waitFor(() -> files.getAdapter().getCount() == 1);
        layout(files).performItemClick(files.getChildAt(0), 0, 0);
        final HomeActivity folder = Robolectric.buildActivity(HomeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        folder.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.menu_action_upload)));
        final ActivityController<UploadOverviewActivity> overview = Robolectric.buildActivity(UploadOverviewActivity.class,
                shadowOf(folder).getNextStartedActivity()).setup();
        // The service start is only recorded by Robolectric, so the service is built from that
        // intent and given onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(UploadService.class, shadowOf(overview.get()).getNextStartedService()).create().startCommand(0, 1);
        return overview;
    }

    /** Add pictures, wait for the grid, click the given cells, confirm. */
    private void choose(final UploadOverviewActivity overview, final int... cells) {
        overview.findViewById(R.id.button_add_uploads).performClick();
        final MediaChooserActivity chooser = Robolectric.buildActivity(MediaChooserActivity.class,
                shadowOf(overview).getNextStartedActivity()).setup().get();
        // The chooser's folder button shows "pics", the name of the server folder the test
        // created.
        assertEquals("pics", ((Button) chooser.findViewById(R.id.btn_choose_folder)).getText().toString());
        final GridView grid = (GridView) chooser.findViewById(R.id.media_grid_view);
        // The grid fills asynchronously from the provider; two cells for the two rows.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        layout(grid);
        // The second test relies on a second click on the same cell undoing the first, so
        // choose(…, 0, 0) picks nothing.
        for (final int cell : cells) {
            grid.getChildAt(cell).performClick();
        }
        chooser.findViewById(R.id.button_upload).performClick();
        // Confirming closes the chooser even when nothing was picked.
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void uploadsChosenPicturesIntoTheFolderOpenedAtHome() {
        final Settings settings = logIn();
        final String folderId = server.addFolder(userId, "0", "pics");
        final ActivityController<UploadOverviewActivity> overview = openUploadsInFolder();
        final ListView list = (ListView) overview.get().findViewById(R.id.upload_list_view);

        // The overview is paused while the chooser is in front and resumed afterwards; the
        // notification already counts both uploads before the resume.
        overview.pause();
        choose(overview.get(), 0, 1);
        assertEquals("2 uploads", notice());
        overview.resume();
        layout(list);
        // Right after the resume the first job is at 0% while the second is still pending.
        assertEquals("0%", text(list.getChildAt(0), R.id.lbl_progress_percentage));
        assertEquals(app().getString(R.string.lbl_upload_pending), text(list.getChildAt(1), R.id.subtitle));

        final List<String> shown = new ArrayList<String>();
        // Records the title and percentage of the row for every progress event, finding the row
        // through the adapter position of the event's job; a fresh layout makes that row current.
        inject(Bus.class).register(new Object() {
            @Subscribe
            public void progress(final UploadJobProgressEvent event) {
                final View row = layout(list).getChildAt(((UploadJobAdapter) list.getAdapter()).getPosition(event.uploadJob()));
                shown.add(text(row, R.id.title) + " " + text(row, R.id.lbl_progress_percentage));
            }
        });
        // Waits until the notification shows the finished text.
        waitFor(() -> app().getString(R.string.notification_text_uploads_finished).equals(notice()));
        layout(list);
        assertEquals(app().getString(R.string.lbl_upload_completed), text(list.getChildAt(0), R.id.subtitle));
        assertEquals(app().getString(R.string.lbl_upload_completed), text(list.getChildAt(1), R.id.subtitle));
        // The whole list of recorded progress lines is the failure message, and each file must
        // have reached 100%.
        assertTrue(shown.toString(), shown.contains(first.getName() + " 100%") && shown.contains(second.getName() + " 100%"));

        final Map<String, Long> sizes = new HashMap<String, Long>();
        // Lists the folder with the app's own API client and the stored token, apart from the UI,
        // so exactly two files must exist with the temp names and original byte counts.
        for (final FileSystemEntry file : inject(IAPIClient.class).fileListing(settings.authToken(), folderId).getFiles()) {
            sizes.put(file.getFilename(), file.getSize());
        }
        assertEquals(2, sizes.size());
        assertEquals(3000L, (long) sizes.get(first.getName()));
        assertEquals(70000L, (long) sizes.get(second.getName()));
    }

    @Test
    public void emptyChoiceUploadsNothingRefusedUploadFailsAndCancelAllEmptiesTheList() {
        final Settings settings = logIn();
        final String folderId = server.addFolder(userId, "0", "pics");
        final UploadOverviewActivity overview = openUploadsInFolder().get();
        final ListView list = (ListView) overview.findViewById(R.id.upload_list_view);

        // Tapping cell 0 twice picks nothing: no job is listed and no notification is posted.
        choose(overview, 0, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Deleting the target folder on the server makes the next upload fail; the job then stays
        // in the list.
        inject(IAPIClient.class).deleteFolder(settings.authToken(), folderId);
        choose(overview, 1);
        // The wait covers both the row count and the failed label, laying the list out on every
        // poll so the child views show current values.
        waitFor(() -> list.getAdapter().getCount() == 1 && app().getString(R.string.lbl_upload_failed).equals(text(layout(list).getChildAt(0), R.id.subtitle)));
        assertEquals(second.getName(), text(list.getChildAt(0), R.id.title));

        // Cancel all empties the list and leaves no notification.
        overview.findViewById(R.id.button_cancel_all).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
