package to.uploaded.client.android.task;

import android.os.AsyncTask;

/**
 * Simple AsyncTask implementation that is used to make a single API call in the background and reports the outcome
 * through either onSuccess or onException.
 */
public abstract class APIAsyncTask<T> extends AsyncTask<Void, Void, T> {

	private Exception exception;

	@Override
	protected T doInBackground(Void... params) {
		try {
			// Any exception thrown here is stored rather than propagated, so onPostExecute on the
			// UI thread decides which callback runs; the returned null is then never passed to
			// onSuccess.
			return callAPI();
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(T result) {
		// Checking the stored exception, not a null result, lets callAPI legitimately return null
		// and still reach onSuccess.
		if (exception != null) {
			onException(exception);
		} else {
			onSuccess(result);
		}
	}

	/**
	 * Performs the API call on the background thread.
	 * 
	 * @return result that is passed to onSuccess()
	 */
	protected abstract T callAPI();

	/**
	 * Callback method that will be triggered when an Exception occurred while calling the API. The onSuccess callback never triggers in this case.
	 * 
	 * @param exception - Exception thrown by callAPI()
	 */
	protected abstract void onException(Exception exception);

	/**
	 * Method that is triggered when callAPI() executed successfully. The onException callback never triggers in this case.
	 * 
	 * @param result - result of callAPI()
	 */
	protected abstract void onSuccess(T result);

}
