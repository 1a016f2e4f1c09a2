/*
 * Shows an indeterminate progress dialog for a blocking operation, with a title and message chosen
 * by the caller. onCreateDialog reads both fields once, so setTitle and setMessage only take
 * effect if called before the dialog is created.
 */
package to.uploaded.client.android.view.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import roboguice.fragment.RoboDialogFragment;

/**
 * Dialog that is able to indicate a blocking operation has been started but not finished. 
 *
 */
public class OperationInProgressDialogFragment extends RoboDialogFragment {
	private String title;
	private String message;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		return progressDialog;
	}
	
	/**
	 * Returns false both before the dialog exists and while it is hidden.
	 */
	public boolean isShowing() {
		return getDialog() != null && getDialog().isShowing();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
