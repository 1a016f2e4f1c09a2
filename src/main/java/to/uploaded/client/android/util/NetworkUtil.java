/*
 * Checks whether the device has a connected network before network calls are made.
 * ensureInternetConnection wraps the plain check and adds a long toast for screens that should
 * tell the user why nothing happens.
 */
package to.uploaded.client.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import to.uploaded.client.android.R;

public class NetworkUtil {

	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null test must come
		// first; a network that exists but is not yet connected also counts as unavailable.
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Same as isNetworkAvailable, and tells the user when there is no connection.
	 */
	public static boolean ensureInternetConnection(final Activity activity) {
		final boolean available = isNetworkAvailable(activity);
		if (!available) {
			Toast.makeText(activity, R.string.err_no_connection, Toast.LENGTH_LONG).show();
		}
		return available;
	}
}
