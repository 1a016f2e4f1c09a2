package to.uploaded.client.android.view.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import to.uploaded.client.android.R;
import to.uploaded.client.android.task.APIAsyncTask;

/**
 * Base class for displaying an indicator dialog that indicates the application state is blocked until the API call returned. 
 *
 * @param <T> type of the API call result
 */
public abstract class APICallProgressDialogFragment<T> extends DialogFragment {
	private static final String TAG = APICallProgressDialogFragment.class.getCanonicalName();

	private final String message;

	private ProgressDialog progressDialog;

	public APICallProgressDialogFragment(final String message) {
		this.message = message;
		// Blocking is the point of this dialog, so the back button must not dismiss it while the
		// call runs.
		this.setCancelable(false);		
	}
		
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle(R.string.dlg_server_communication_title);
		progressDialog.setMessage(message);
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}
	
	@Override
	public void show(final FragmentManager fragmentManager, final String tag) {
		super.show(fragmentManager, tag);
		
		// The call starts only after show() was asked to display the dialog, so the indicator is
		// requested before any result can arrive.
		new APIAsyncTask<T>() {

			@Override
			protected T callAPI() {
				return APICallProgressDialogFragment.this.callAPI();
			}

			@Override
			protected void onSuccess(final T result) {
				APICallProgressDialogFragment.this.onSuccess(result);
				// The dialog is dismissed after the subclass has handled the result; its dismiss
				// listener removes the fragment even while the activity is stopped, when the
				// dialog is hidden.
				progressDialog.dismiss();
			}

			@Override
			protected void onException(final Exception exception) {
				APICallProgressDialogFragment.this.onException(exception);
			}
			
		}.execute();
	}
		
	/**
	 * Dismisses first, then logs and shows the exception message as a long toast. Overrides that
	 * skip super must dismiss the dialog themselves.
	 */
	protected void onException(final Exception exception) {
		progressDialog.dismiss();
		Log.e(TAG, exception.getMessage(), exception);
		Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();		
	}

	/**
	 * Runs inside APIAsyncTask.callAPI; its return value is passed to onSuccess.
	 */
	protected abstract T callAPI();

	protected abstract void onSuccess(T result);	
}
