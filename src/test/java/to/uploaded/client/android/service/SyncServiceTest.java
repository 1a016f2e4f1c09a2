/*
 * Checks that SyncService copies one owner's folder listing from the test server into the app's
 * file-system content provider, and that it reports the outcome through its listener. Each test
 * first sets up server entries and local rows. It then calls sync(), which logs in, starts a
 * folder sync and waits for the completed callback. Finally it compares the collected callback
 * strings and the rows in the provider.
 */
package to.uploaded.client.android.service;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import to.uploaded.client.android.account.contentprovider.UploadedToContentProvider;
import to.uploaded.client.android.support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest extends AppTestSupport {

    /**
     * Holds one string per listener callback, in arrival order; tests compare the whole list, so
     * both which callbacks fired and their order count.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    private final SyncService.SyncResultListener listener = new SyncService.SyncResultListener() {
        public void onSyncError(final Exception e) { events.add("error " + e.getMessage()); }
        public void onSyncSuccess() { events.add("success"); }
        public void onSyncCompleted() { events.add("completed"); }
    };

    private ContentResolver resolver() {
        return app().getContentResolver();
    }

    private void row(final String owner, final String id, final String type, final String title, final String in) {
        final ContentValues v = new ContentValues();
        v.put("owner", owner);
        v.put("id", id);
        v.put("type", type);
        v.put("title", title);
        // Folder rows keep their container in the parent column and file rows keep it in the
        // folder column; rows() reads whichever of the two is set.
        v.put("folder".equals(type) ? "parent" : "folder", in);
        resolver().insert(UploadedToContentProvider.FS_CONTENT_URI, v);
    }

    /** "owner/title/containing folder" of every row. */
    private Set<String> rows() {
        final Set<String> rows = new HashSet<String>();
        try (Cursor c = resolver().query(UploadedToContentProvider.FS_CONTENT_URI,
                new String[] { "owner", "title", "parent", "folder" }, null, null, null)) {
            while (c.moveToNext()) {
                // For example, a folder row with parent 0 and title keep reads as userId/keep/0.
                rows.add(c.getString(0) + "/" + c.getString(1) + "/" + (c.isNull(2) ? c.getString(3) : c.getString(2)));
            }
        }
        return rows;
    }

    private void sync(final String folder) {
        events.clear();
        final SyncService sync = inject(SyncService.class);
        final String token = logIn().authToken();
        // The second call for the same folder comes before the first has completed, and the test
        // expects it to be refused.
        assertTrue(sync.folderSync(token, userId, folder, listener));
        assertFalse(sync.folderSync(token, userId, folder, listener));
        // Runs the main looper until the completed callback arrives, and fails after ten seconds.
        waitFor(() -> events.contains("completed"));
    }

    @Test
    public void mirrorsTheListingForThatOwnerAndFolder() {
        final String keep = server.addFolder(userId, "0", "keep");
        server.addFolder(userId, "0", "other");
        server.addFile(userId, "0", "f.txt", new byte[5]);
        // This local row matches a server folder but has a stale title, so the sync must change
        // old to keep. The gone row has no server counterpart and must disappear. The other
        // owner's row must survive untouched.
        row(userId, keep, "folder", "old", "0");
        row(userId, "gone", "file", "gone.txt", "0");
        row("bob", "bobs", "file", "bob.txt", "0");
        sync("0");
        assertEquals(List.of("completed", "success"), events);
        assertEquals(Set.of(userId + "/keep/0", userId + "/other/0", userId + "/f.txt/0", "bob/bob.txt/0"), rows());
        // the creation time is kept in epoch milliseconds
        try (Cursor c = resolver().query(UploadedToContentProvider.FS_CONTENT_URI, new String[] { "created" }, "id=?",
                new String[] { keep }, null)) {
            // A creation time stored in seconds would differ from currentTimeMillis by far more
            // than the 60000 ms allowed.
            assertTrue(c.moveToFirst() && Math.abs(c.getLong(0) - System.currentTimeMillis()) < 60000);
        }
    }

    @Test
    public void serverErrorIsReported() {
        // The server has no folder with this id, so the listing fails; the test expects only error
        // and then completed, with no success.
        sync("nope");
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("error ") && events.get(0).endsWith("(Error Code: 404)"));
        assertEquals("completed", events.get(1));
    }
}
