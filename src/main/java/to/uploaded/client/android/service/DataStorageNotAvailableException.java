/*
 * Unchecked exception, with a message, thrown when external storage is not mounted.
 */
package to.uploaded.client.android.service;

public class DataStorageNotAvailableException extends RuntimeException {

	public DataStorageNotAvailableException(final String details) {
		super(details);
	}

}
