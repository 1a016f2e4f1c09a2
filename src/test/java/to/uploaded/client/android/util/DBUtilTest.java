/*
 * Tests several DBUtil helpers and two progress dialog fragments under Robolectric. It covers an
 * in-memory join of file-system entries with download records, and folder creation and lookups
 * through the app's content provider. It also checks the title and message each fragment's
 * ProgressDialog shows once the fragment is committed on a HomeActivity.
 */
package to.uploaded.client.android.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.uploaded.client.android.R;
import to.uploaded.client.android.account.contentprovider.UploadedToContentProvider;
import to.uploaded.client.android.view.activity.HomeActivity;
import to.uploaded.client.android.view.fragment.OperationInProgressDialogFragment;
import to.uploaded.client.android.view.fragment.SyncOperationProgressDialogFragment;

/** DBUtil's join and the two progress dialog fragments: public calls no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {

    @Test
    public void joinKeepsEveryEntryWithItsDownloadFoldersFirst() {
        final MatrixCursor entries = new MatrixCursor(new String[] {"_id", "id", "type", "ext", "title"});
        entries.addRow(new Object[] {"11", "1", "file", "txt", "b"});
        entries.addRow(new Object[] {"12", "2", "folder", null, "z"});
        entries.addRow(new Object[] {"13", "3", "file", "pdf", "a"});
        entries.addRow(new Object[] {"14", "4", "folder", null, "m"});
        // Downloads point at entries through the entries' id column, not _id: fsEntryId 3 belongs
        // to row 13, and 9 matches no entry.
        final MatrixCursor downloads = new MatrixCursor(new String[] {"fsEntryId", "filePath"});
        downloads.addRow(new Object[] {"3", "/dl/a.pdf"});
        downloads.addRow(new Object[] {"9", "/dl/gone"});

        final Cursor joined = DBUtil.joinFSEntryAndDLEntryTables(entries, downloads);
        final StringBuilder rows = new StringBuilder();
        while (joined.moveToNext()) {
            rows.append(joined.getString(joined.getColumnIndex("_id"))).append(':')
                    .append(joined.getString(joined.getColumnIndex("title"))).append('=')
                    .append(joined.getString(joined.getColumnIndex("filePath"))).append(' ');
        }
        // Every entry appears exactly once, folders before files, and each group is in title order
        // (m, z, then a, b). Only row 13 gets a filePath; the others read null, and the download
        // for 9 is dropped.
        assertEquals("14:m=null 12:z=null 13:a=/dl/a.pdf 11:b=null ", rows.toString());
    }

    @Test
    public void createdFolderLiesInItsParentAndUnknownIdsReadAsAbsent() {
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The third argument becomes the new row's parent and the fourth its title, as the query
        // on parent 7 below shows.
        DBUtil.createFolder(resolver, "u1", "7", "docs");
        final Cursor cursor = resolver.query(UploadedToContentProvider.FS_CONTENT_URI, new String[] {"title"}, "parent=?", new String[] {"7"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("docs", cursor.getString(0));
        cursor.close();
        // Id 8 was never stored, so its title reads as null and its parent falls back to 0, the id
        // the other tests use for the root folder.
        assertNull(DBUtil.getTitleForFolderId(resolver, "8"));
        assertEquals("0", DBUtil.getParentFolderId(resolver, "8", "folder"));
    }

    @Test
    public void progressFragmentsShowTheirDialogs() {
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final SyncOperationProgressDialogFragment sync = new SyncOperationProgressDialogFragment();
        final OperationInProgressDialogFragment operation = new OperationInProgressDialogFragment();
        // The title and message are set before show, and the dialog must display them.
        operation.setTitle("Logging out");
        operation.setMessage("One moment");
        assertFalse(sync.isShowing());
        sync.show(activity.getSupportFragmentManager(), "sync");
        operation.show(activity.getSupportFragmentManager(), "operation");
        // Runs the pending main-looper work so that both fragment transactions commit and their
        // dialogs are created and shown.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(sync.isShowing());
        final ProgressDialog syncDialog = (ProgressDialog) sync.getDialog();
        // The sync fragment takes its title and message from fixed string resources rather than
        // from setters.
        assertEquals(activity.getString(R.string.dlg_sync_operation_progress_title), shadowOf(syncDialog).getTitle().toString());
        assertEquals(activity.getString(R.string.dlg_sync_operation_progress_message), shadowOf(syncDialog).getMessage().toString());
        assertTrue(operation.isShowing());
        final ProgressDialog operationDialog = (ProgressDialog) operation.getDialog();
        assertEquals("Logging out", shadowOf(operationDialog).getTitle().toString());
        assertEquals("One moment", shadowOf(operationDialog).getMessage().toString());
    }
}
