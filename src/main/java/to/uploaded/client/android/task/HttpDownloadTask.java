package to.uploaded.client.android.task;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

import to.uploaded.client.android.util.CodecUtil;

/**
 * AsyncTask that downloads a file into a destination file using the session cookies and publishes the number of
 * transferred bytes as progress.
 * 
 */
public abstract class HttpDownloadTask extends AsyncTask<Void, Long, File> {

	private static final int BUFFER_SIZE = 8192;

	private final File destinationFile;
	private final String downloadLink;
	private final String loginSessionId;
	private final String phpSessionId;
	private final long fileSize;
	/**
	 * One buffer per task; the task runs once, so it is never shared between downloads.
	 */
	private final byte[] buffer = new byte[BUFFER_SIZE];

	/**
	 * Tracks start/cancel separately from AsyncTask state; read after the copy loop to decide
	 * whether to keep the file.
	 */
	private AtomicBoolean running = new AtomicBoolean();

	/**
	 * @param downloadLink - download link for a file
	 * @param fileSize - file size
	 * @param destinationFile - destination file
	 * @param phpSessionId - PHPSESSID cookie
	 * @param loginSessionId - login cookie
	 */
	public HttpDownloadTask(String downloadLink, long fileSize, File destinationFile, String phpSessionId,
			String loginSessionId) {
		this.downloadLink = downloadLink;
		this.fileSize = fileSize;
		this.phpSessionId = phpSessionId;
		this.loginSessionId = loginSessionId;
		this.destinationFile = destinationFile;
	}

	/**
	 * Starts the download task.
	 */
	public void start() {
		this.running.set(true);
		execute();
	}

	/**
	 * Cancels the download task.
	 */
	public void cancel() {
		this.running.set(false);
		// false lets the transfer finish instead of interrupting the thread; the partial file is
		// discarded afterwards because running is false.
		cancel(false);
	}

	@Override
	protected File doInBackground(Void... params) {
		InputStream is = null;
		OutputStream os = null;

		try {
			URL url = new URL(this.downloadLink);
			URLConnection connection = url.openConnection();
			Map<String, String> cookies = new HashMap<String, String>();

			if (!StringUtils.isEmpty(this.phpSessionId)) {
				cookies.put("PHPSESSID", this.phpSessionId);
			}
			if (!StringUtils.isEmpty(this.loginSessionId)) {
				cookies.put("login", this.loginSessionId);
			}
			// Sent even when both ids are empty, so the header then holds whatever cookieValue
			// produces for an empty map.
			connection.addRequestProperty("Cookie", CodecUtil.cookieValue(cookies));
			is = connection.getInputStream();
			os = new FileOutputStream(this.destinationFile);

			// Read as a long, so files of 2 GB and more keep their length.
			long length = Long.parseLong(connection.getHeaderField("Content-Length"));
			// A server answering with fewer bytes than the expected size (or without a length) fails
			// the download, and the catch below deletes the file.
			if (length < this.fileSize) {
				throw new RuntimeException("Invalid Content-Length. Actual: " + length + " Expected: "
						+ this.fileSize);
			}

			long progress = 0;
			int c = 0;
			// Progress is cumulative, e.g. 8192, 16384, ...; zero-length reads add nothing and
			// publish nothing.
			while ((c = is.read(this.buffer)) != -1) {
				if (c > 0) {
					progress += c;
					os.write(this.buffer, 0, c);
					publishProgress(progress);
				}
			}

			// Publishes the final total once more when the download was not canceled.
			if (this.running.get()) {
				publishProgress(progress);
			} else if (this.destinationFile.exists()) {
				// download was canceled, discard the partial file
				this.destinationFile.delete();
			}

			return this.destinationFile;
		} catch (Exception e) {
			// Any failure removes the partially written file; the method then falls through and
			// returns null.
			if (this.destinationFile.exists()) {
				this.destinationFile.delete();
			}
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		return null;
	}
}
