/*
 * Mirrors a remote folder listing into the content provider's file-system table for one owner.
 * folderSync runs each sync on a background task, refuses a second request for a folder id that is
 * still syncing, and reports the outcome through SyncResultListener. syncFolder fetches the
 * listing, updates or inserts a row for each folder and file, and deletes stored rows that the
 * listing no longer contains.
 */
package to.uploaded.client.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;

import to.uploaded.client.android.account.contentprovider.UploadedToContentProvider;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.impl.dto.v4.FileSystemEntry;
import to.uploaded.client.android.api.impl.response.FileListResponse;
import to.uploaded.client.android.util.DBUtil;

@Singleton
public class SyncService {

	public static final String TAG = SyncService.class.getCanonicalName();

	@Inject
	private Context context;

	@Inject
	private IAPIClient apiClient;

	/**
	 * Folder ids whose sync task is still running. An id is added before its task starts and
	 * removed only in onPostExecute, so it stays blocked through success and failure alike.
	 */
	private Set<String> syncInProgressFolders = Collections
			.synchronizedSet(new HashSet<String>());

	/**
	 * Returns false and does nothing if the folder is already syncing. Otherwise it returns true
	 * as soon as the task is queued, before the sync has run.
	 */
	public boolean folderSync(final String authToken, final String owner,
			final String folderId, final SyncResultListener syncResultListener) {

		if (syncInProgressFolders.contains(folderId)) {
			return false;
		}

		syncInProgressFolders.add(folderId);

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Not recursive: subfolders get their own rows, but their contents are not
					// fetched.
					syncFolder(authToken, owner, folderId, false);
					return true;
				} catch (Exception e) {
					if (syncResultListener != null) {
						// Runs on the worker thread, unlike onSyncCompleted and onSyncSuccess,
						// which run in onPostExecute.
						syncResultListener.onSyncError(e);
					}
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				syncInProgressFolders.remove(folderId);
				if (syncResultListener != null) {
					// Completed is reported for every run, before success, including runs that
					// already reported an error.
					syncResultListener.onSyncCompleted();
					if (success) {
						syncResultListener.onSyncSuccess();
					}
				}
			}
		}.execute();
		return true;
	}

	private void syncFolder(final String authToken, final String owner,
			final String folderId, final boolean recursive) {
		FileListResponse fileListingResponse = apiClient.fileListing(authToken,
				folderId);

		// Starts as every child id stored for the folder. updateFileSystemEntry removes each id it
		// finds in the listing, so the ids that remain are deleted below. With stored {a, b, c}
		// and listing {a, c, d}, a and c are updated, d is inserted and b is deleted.
		Set<String> availableInDBObjects = DBUtil
				.getChildIdsForFolder(context.getContentResolver(), folderId);

		List<FileSystemEntry> folders = fileListingResponse.getFolder();
		if (folders != null) {
			for (FileSystemEntry folder : folders) {
				updateFileSystemEntry(folder, owner, availableInDBObjects);
				if (recursive) {
					// Each recursive call builds its own set for the child folder, so stale rows
					// are pruned folder by folder.
					syncFolder(authToken, owner, folder.getId(), recursive);
				}
			}
		}

		List<FileSystemEntry> files = fileListingResponse.getFiles();
		if (files != null) {
			for (FileSystemEntry file : files) {
				updateFileSystemEntry(file, owner, availableInDBObjects);
			}
		}

		for (String deletedFolderId : availableInDBObjects) {
			context.getContentResolver().delete(
					UploadedToContentProvider.FS_CONTENT_URI,
					"id=? AND owner=?",
					new String[] { deletedFolderId, owner });
		}
	}

	private void updateFileSystemEntry(final FileSystemEntry fileSystemEntry,
			final String owner, final Set<String> availableInDBObjects) {

		// Known ids are updated and taken out of the set, which spares them from deletion; unknown
		// ids are inserted.
		if (availableInDBObjects.contains(fileSystemEntry.getId())) {
			availableInDBObjects.remove(fileSystemEntry.getId());

			context.getContentResolver().update(
					UploadedToContentProvider.FS_CONTENT_URI,
					toContentValues(owner, fileSystemEntry),
					"id=? AND owner=?",
					new String[] { fileSystemEntry.getId(), owner });
		} else {
			context.getContentResolver().insert(
					UploadedToContentProvider.FS_CONTENT_URI,
					toContentValues(owner, fileSystemEntry));
		}
	}

	private static ContentValues toContentValues(final String owner,
			final FileSystemEntry fileSystemEntry) {
		Validate.notNull(owner);
		Validate.notNull(fileSystemEntry);

		ContentValues contentValues = new ContentValues();
		contentValues.put("owner", owner);
		contentValues.put("id", fileSystemEntry.getId());

		// Folders store a title and parent. Files store the filename as title, plus size,
		// extension, flags and containing folder. created is put only when the API gave a date, so
		// an update without one leaves that column unchanged.
		if (fileSystemEntry.isFolderType()) {
			contentValues.put("type",
					"folder");
			contentValues.put("title",
					fileSystemEntry.getTitle());
			if (fileSystemEntry.getCreated() != null) {
				contentValues.put("created", fileSystemEntry
						.getCreated().getTime());
			}
			contentValues.put("parent",
					fileSystemEntry.getParent());

		} else {
			contentValues.put("type",
					"file");
			contentValues.put("title",
					fileSystemEntry.getFilename());
			contentValues.put("size",
					fileSystemEntry.getSize());
			contentValues.put("ext", fileSystemEntry.getExt());
			contentValues.put("admin",
					fileSystemEntry.getAdmin());
			contentValues.put("public",
					fileSystemEntry.isPublic());
			contentValues.put("pass", fileSystemEntry.getPass());

			if (fileSystemEntry.getCreated() != null) {
				contentValues.put("created", fileSystemEntry
						.getCreated().getTime());
			}

			contentValues.put("folder",
					fileSystemEntry.getFolder());
		}
		return contentValues;
	}

	public interface SyncResultListener {
		public void onSyncError(Exception e);

		public void onSyncSuccess();

		public void onSyncCompleted();
	}

}
