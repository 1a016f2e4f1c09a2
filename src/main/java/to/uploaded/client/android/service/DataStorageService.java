/*
 * Wraps external storage for downloads. It checks that storage is mounted, measures free space,
 * and creates a subfolder under the public Downloads directory for new files. registerFile records
 * a downloaded file's path in the content provider, and deleteFile later finds that path again
 * through DBUtil.
 */
package to.uploaded.client.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.util.Date;

import to.uploaded.client.android.account.contentprovider.UploadedToContentProvider;
import to.uploaded.client.android.util.DBUtil;

/**
 * Service to access device storage.
 */
@Singleton
public class DataStorageService {

	private static String STORAGE_DIRECTORY_NAME = "UploadedNet";
	private final Context context;

	@Inject
	public DataStorageService(final Context context) {
		super();
		this.context = context;
	}

	public boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public void checkStorageMounted() {
		if (!isStorageMounted()) {
			throw new DataStorageNotAvailableException(
					"External Storage not available");
		}
	}

	public long getFreeSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Both factors are cast to long before multiplying so large volumes do not overflow int:
		// 1,000,000 free blocks of 4096 bytes give 4,096,000,000, beyond the int maximum of
		// 2,147,483,647.
		return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
	}

	public boolean isSpaceAvailable(long requestedSize) {
		// Strictly less than, so a request exactly equal to the free space counts as not
		// available.
		return requestedSize < getFreeSpace();
	}

	public File createDownloadDirectoryIfNotExists() {
		// Throws DataStorageNotAvailableException when storage is not mounted, which
		// fileForDownload passes on to its callers.
		checkStorageMounted();
		File storageDirectory = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				STORAGE_DIRECTORY_NAME);
		if (!storageDirectory.exists()) {
			storageDirectory.mkdirs();
		}
		return storageDirectory;
	}

	public void deleteFile(final String fileId) {
		String filepath = DBUtil.getFilepathForFile(context
				.getContentResolver(), fileId);

		// Does nothing when no path is stored for the id or the file is already gone; the database
		// row itself is left in place.
		if (filepath != null) {
			File file = new File(filepath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public File fileForDownload(String targetFilename) {
		return new File(createDownloadDirectoryIfNotExists(), targetFilename);
	}

	public void registerFile(String uploadedToFileId, File file) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("fsEntryId", uploadedToFileId);
		contentValues.put("filePath", file
				.getAbsolutePath());
		contentValues.put("creationTime",
				(new Date()).getTime());

		context.getContentResolver().insert(
				UploadedToContentProvider.DL_CONTENT_URI, contentValues);
	}

}
