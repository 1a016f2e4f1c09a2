/*
 * Exercises the content provider through the application's ContentResolver under Robolectric, for
 * both the file-system entry table and the download entry table. Each table test inserts rows,
 * reads them back as a space-joined column, checks the MIME types of the table and row URIs, then
 * updates and deletes by row URI and by selection and checks the counts returned. A third test
 * checks that a URI with an unknown path is refused by every operation.
 */
package to.uploaded.client.android.account.contentprovider;

import static org.junit.Assert.*;
import static to.uploaded.client.android.account.contentprovider.UploadedToContentProvider.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadedToContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts an entry owned by u1 and returns the row URI the provider gives back, which is used
     * later for row-level calls.
     */
    private Uri entry(final String type, final String title) {
        final ContentValues values = new ContentValues();
        values.put(OWNER, "u1");
        values.put(TYPE, type);
        values.put(TITLE, title);
        return resolver.insert(FS_CONTENT_URI, values);
    }

    /**
     * Joins the column's values over every row the URI returns, in cursor order, with single
     * spaces; try-with-resources closes the cursor.
     */
    private String column(final Uri uri, final String column) {
        final StringBuilder s = new StringBuilder();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                s.append(c.getString(c.getColumnIndexOrThrow(column))).append(' ');
            }
        }
        // trim drops the trailing space, and no rows give the empty string.
        return s.toString().trim();
    }

    private static ContentValues value(final String column, final String value) {
        final ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    @Test
    public void fsEntriesTableAndRows() {
        final Uri b = entry("file", "b");
        final Uri z = entry("folder", "z");
        entry("file", "a");
        entry("folder", "c");
        // Rows are inserted as b, z, a, c, but the test expects c z a b: folders before files,
        // each group sorted by title.
        assertEquals("c z a b", column(FS_CONTENT_URI, TITLE));
        assertEquals("z", column(z, TITLE));
        assertEquals(MIME_TYPE_FS_ENTRY_TABLE, resolver.getType(FS_CONTENT_URI));
        assertEquals(MIME_TYPE_FS_ENTRY_ROW, resolver.getType(z));

        // The update by selection changes only the row titled b, so the count is 1.
        assertEquals(1, resolver.update(FS_CONTENT_URI, value(TITLE, "d"), TITLE + "=?", new String[] {"b"}));
        assertEquals("c z a d", column(FS_CONTENT_URI, TITLE));
        // Deleting by row URI removes z alone; deleting all files then removes a and d, which
        // leaves only c.
        assertEquals(1, resolver.delete(z, null, null));
        assertEquals(2, resolver.delete(FS_CONTENT_URI, TYPE + "=?", new String[] {"file"}));
        assertEquals("c", column(FS_CONTENT_URI, TITLE));
    }

    @Test
    public void dlEntriesTableAndRows() {
        final ContentValues values = value(FS_ENTRY_ID, "f1");
        values.put(FILEPATH, "/sdcard/a.txt");
        final Uri row = resolver.insert(DL_CONTENT_URI, values);
        // The same ContentValues is reused with a new id, so the second row also gets the path
        // /sdcard/a.txt.
        values.put(FS_ENTRY_ID, "f2");
        resolver.insert(DL_CONTENT_URI, values);
        assertEquals("f1", column(row, FS_ENTRY_ID));
        assertEquals(MIME_TYPE_DL_ENTRY_TABLE, resolver.getType(DL_CONTENT_URI));
        assertEquals(MIME_TYPE_DL_ENTRY_ROW, resolver.getType(row));

        // A null selection updates every row, here both, so the count is 2.
        assertEquals(2, resolver.update(DL_CONTENT_URI, value(FILEPATH, "/b"), null, null));
        assertEquals("/b /b", column(DL_CONTENT_URI, FILEPATH));
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(1, resolver.delete(DL_CONTENT_URI, FS_ENTRY_ID + "=?", new String[] {"f2"}));
        // After f1 is deleted by its row URI and f2 by selection, the table is empty.
        assertEquals("", column(DL_CONTENT_URI, FILEPATH));
    }

    @Test
    public void unknownUriIsRefused() {
        // Same authority, but a path the provider has no match for; query, insert, update, delete
        // and getType must each throw IllegalArgumentException.
        final Uri unknown = Uri.parse("content://" + AUTHORITY + "/accounts");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, value(TITLE, "x")));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, value(TITLE, "x"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
    }
}
