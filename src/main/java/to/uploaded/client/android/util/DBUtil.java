/*
 * Static helpers over a ContentResolver that read and change rows at two content URIs: file system
 * entries (folders and files, keyed by id and scoped by owner) and download entries that link a
 * file system id to a local filePath. The lookups open a cursor, read the first matching row and
 * close it. Four of them return null when no cursor comes back, while getParentFolderId falls back
 * to "0" and getChildIdsForFolder to an empty set. The writes build ContentValues and limit
 * updates and deletes to rows matching both id and owner. The join method merges a file system
 * cursor with a download cursor into a sorted in-memory cursor for listing.
 */
package to.uploaded.client.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import to.uploaded.client.android.account.contentprovider.UploadedToContentProvider;

public class DBUtil {

	/**
	 * Joins two Cursor objects into one MatrixCursor. The pkCursor contains file system entries and the fkCursor contains download entries referencing them
	 * by their <code>fsEntryId</code> column.
	 * 
	 * <p>
	 * The returned Cursor contains a row for every entry in pkCursor. The value in the <code>filePath</code> column reflects whether a file is downloaded or
	 * not: it is null if there is no matching download entry. Download entries without a matching file system entry are dropped. The rows are sorted with
	 * folders first and then by title.
	 * </p>
	 * 
	 * @param pkCursor
	 * @param fkCursor
	 * @return joined Cursor of the parameters
	 */
	@SuppressWarnings("unchecked")
	public static Cursor joinFSEntryAndDLEntryTables(Cursor pkCursor, Cursor fkCursor) {

		// CursorJoiner walks both cursors in step, so each must already be sorted ascending by its
		// join column (id and fsEntryId), or matching rows are missed.
		CursorJoiner joiner = new CursorJoiner(pkCursor, new String[] { "id" }, fkCursor, new String[] { "fsEntryId" });
		// The column order must match the Object[] rows built below; the comparator relies on
		// index 2 being type and index 4 being title. The "_id" column lets the cursor back a
		// CursorAdapter.
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "id", "type", "ext", "title", "filePath" });

		// Rows are gathered in a list first because a MatrixCursor cannot be reordered once rows
		// are added, so sorting has to happen before addRow.
		List<Object[]> rows = new LinkedList<Object[]>();

		for (CursorJoiner.Result joinerResult : joiner) {
			switch (joinerResult) {
				// The joiner has put both cursors on rows with equal keys, so filePath comes from
				// the download row.
				case BOTH:
					Object[] columnValues = new Object[] { pkCursor.getString(pkCursor.getColumnIndex("_id")), pkCursor.getString(pkCursor.getColumnIndex("id")),
							pkCursor.getString(pkCursor.getColumnIndex("type")), pkCursor.getString(pkCursor.getColumnIndex("ext")),
							pkCursor.getString(pkCursor.getColumnIndex("title")),
							fkCursor.getString(fkCursor.getColumnIndex("filePath")) };

					rows.add(columnValues);
					break;

				// A file system entry with no download row still gets a row, and its null filePath
				// marks it as not downloaded.
				case LEFT:
					columnValues = new Object[] { pkCursor.getString(pkCursor.getColumnIndex("_id")), pkCursor.getString(pkCursor.getColumnIndex("id")),
							pkCursor.getString(pkCursor.getColumnIndex("type")), pkCursor.getString(pkCursor.getColumnIndex("ext")),
							pkCursor.getString(pkCursor.getColumnIndex("title")), null };
					rows.add(columnValues);
					break;

				// A download row whose fsEntryId matches no file system entry is skipped.
				case RIGHT:
					break;
			}
		}

		// Folders come before everything else, and rows of the same type are ordered by
		// String.compareTo on title, which is case-sensitive: "Zeta" sorts before "alpha" because
		// uppercase letters have lower codes.
		Collections.sort(rows, new Comparator<Object[]>() {

			@Override
			public int compare(Object[] lhs, Object[] rhs) {
				String lhsType = (String) lhs[2];
				String rhsType = (String) rhs[2];
				int returnValue = 1;

				if (lhsType.equals(rhsType)) {
					String lhsTitle = (String) lhs[4];
					String rhsTitle = (String) rhs[4];
					returnValue = lhsTitle.compareTo(rhsTitle);
				} else {
					// When the types differ, -1 is returned only if the left row is the folder,
					// which moves it ahead.
					returnValue = "folder".equals(lhsType) ? -1 : 1;
				}

				return returnValue;
			}
		});

		for (Object[] row : rows) {
			matrixCursor.addRow(row);
		}

		return matrixCursor;
	}

	public static String getTitleForFolderId(ContentResolver contentResolver, String folderId) {
		Cursor cursor = contentResolver.query(UploadedToContentProvider.FS_CONTENT_URI, new String[] { "title" }, "id = ?", new String[] { folderId }, null);

		String title = null;
		if (cursor != null) {
			// Without a matching row the title stays null.
			if (cursor.moveToFirst()) {
				title = cursor.getString(cursor.getColumnIndex("title"));
			}
			cursor.close();
		}

		return title;
	}

	public static String getParentFolderId(ContentResolver contentResolver, String id, String type) {
		// Files store their containing folder in the "folder" column and folders store it in
		// "parent", so the column read depends on type: "file" reads folder, "folder" reads
		// parent.
		String requestedColumn = "folder";
		if ("folder".equals(type)) {
			requestedColumn = "parent";

		}

		Cursor cursor = contentResolver.query(UploadedToContentProvider.FS_CONTENT_URI, new String[] { requestedColumn }, "id = ?", new String[] { id }, null);

		String parent = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				parent = cursor.getString(cursor.getColumnIndex(requestedColumn));
			}
			cursor.close();
		}

		if (parent == null) {
			// A missing parent, or a missing row, maps to "0", which callers treat as the root.
			parent = "0";
		}

		return parent;
	}

	/**
	 * Returns the ext column of the file system row with this id, or null when the provider
	 * returns no cursor.
	 */
	public static String getExtensionForFile(ContentResolver contentResolver, String id) {
		Cursor cursor = contentResolver.query(UploadedToContentProvider.FS_CONTENT_URI, new String[] { "ext" }, String.format("%s = ?", "id"), new String[] { id }, null);

		String ext = null;
		if (cursor != null) {
			cursor.moveToFirst();
			ext = cursor.getString(cursor.getColumnIndex("ext"));
			cursor.close();
		}

		return ext;
	}

	/**
	 * Finds the download row whose fsEntryId is this id. A null result means there is no local
	 * copy, which matches the null filePath the join gives to LEFT rows.
	 */
	public static String getFilepathForFile(ContentResolver contentResolver, String id) {
		Cursor cursor = contentResolver.query(UploadedToContentProvider.DL_CONTENT_URI, new String[] { "filePath" }, String.format("%s = ?", "fsEntryId"), new String[] { id }, null);

		String path = null;
		if (cursor != null && cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("filePath");
			// getColumnIndex returns -1 for an absent column, so this check keeps getString from
			// being called with -1.
			if (columnIndex >= 0) {
				path = cursor.getString(columnIndex);
			}
		}

		// Closing in a separate check also releases a cursor that had no rows.
		if (cursor != null) {
			cursor.close();
		}

		return path;
	}

	public static Long getSizeOfFile(ContentResolver contentResolver, String id) {
		Cursor cursor = contentResolver.query(UploadedToContentProvider.FS_CONTENT_URI, new String[] { "size" }, String.format("%s = ?", "id"), new String[] { id }, null);

		Long size = null;
		if (cursor != null) {
			cursor.moveToFirst();
			size = cursor.getLong(cursor.getColumnIndex("size"));
			cursor.close();
		}

		return size;
	}

	public static Set<String> getChildIdsForFolder(ContentResolver contentResolver, String folderId) {
		// Children are matched under both column conventions. For folderId "7", this selects
		// folders whose parent is 7 and files whose folder is 7.
		Cursor cursor = contentResolver.query(
				UploadedToContentProvider.FS_CONTENT_URI,
				new String[] { "id" },
				"(type = ? AND parent = ?) OR (type = ? and folder = ?)",
				new String[] { "folder", folderId, "file", folderId }, null);

		// A HashSet removes duplicate ids and does not keep the cursor order.
		Set<String> ids = new HashSet<String>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					ids.add(cursor.getString(cursor.getColumnIndex("id")));
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return ids;
	}

	public static void deleteFileSystemEntriesForOwner(ContentResolver contentResolver, String owner) {
		// Removes every file system entry of this owner, whatever folder it is in.
		contentResolver.delete(UploadedToContentProvider.FS_CONTENT_URI, "owner=?", new String[] { owner });
	}

	public static void createFolder(ContentResolver contentResolver, String owner, String parentId, String title) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("owner", owner);
		contentValues.put("type", "folder");
		contentValues.put("title", title);
		contentValues.put("parent", parentId);
		// The creation time is stored as milliseconds since the epoch.
		contentValues.put("created", new Date().getTime());

		contentResolver.insert(UploadedToContentProvider.FS_CONTENT_URI, contentValues);
	}

	public static void renameFileSystemEntry(ContentResolver contentResolver, String owner, String id, String title) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("title", title);

		// Requiring both id and owner means an entry with the same id under another owner is not
		// changed.
		String where = String.format("%s=? AND %s=?", "id", "owner");
		contentResolver.update(UploadedToContentProvider.FS_CONTENT_URI, contentValues, where, new String[] { id, owner });
	}

	/**
	 * Moving a file rewrites only its folder column, while moveFolder rewrites parent, which
	 * follows the convention getParentFolderId reads.
	 */
	public static void moveFile(ContentResolver contentResolver, String owner, String fileId, String targetFolderId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("folder", targetFolderId);

		String where = String.format("%s=? AND %s=?", "id", "owner");
		contentResolver.update(UploadedToContentProvider.FS_CONTENT_URI, contentValues, where, new String[] { fileId, owner });
	}

	public static void moveFolder(ContentResolver contentResolver, String owner, String folderId, String targetFolderId) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("parent", targetFolderId);

		String where = String.format("%s=? AND %s=?", "id", "owner");
		contentResolver.update(UploadedToContentProvider.FS_CONTENT_URI, contentValues, where, new String[] { folderId, owner });
	}

	/**
	 * Only the row with this id and owner is deleted by this statement; rows inside a deleted
	 * folder are not touched here.
	 */
	public static void deleteFileSystemEntry(ContentResolver contentResolver, String owner, String id, String title) {
		String where = String.format("%s=? AND %s=?", "id", "owner");
		contentResolver.delete(UploadedToContentProvider.FS_CONTENT_URI, where, new String[] { id, owner });
	}
}
