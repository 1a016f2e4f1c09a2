/*
 * Shows an indeterminate progress dialog while a sync operation runs, with a fixed title and
 * message taken from string resources.
 */
package to.uploaded.client.android.view.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import roboguice.fragment.RoboDialogFragment;

import to.uploaded.client.android.R;

public class SyncOperationProgressDialogFragment extends RoboDialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle(R.string.dlg_sync_operation_progress_title);
		progressDialog.setMessage(getActivity().getString(R.string.dlg_sync_operation_progress_message));
		return progressDialog;
	}
	
	/**
	 * Returns false both before the dialog is created and while it is hidden.
	 */
	public boolean isShowing() {
		return getDialog() != null && getDialog().isShowing();
	}
}
