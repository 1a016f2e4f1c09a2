/*
 * Alert dialog with a title, a message, OK and Cancel, where OK calls back a listener the caller
 * sets. The setters must run before the dialog is shown, because onCreateDialog reads the fields
 * when it builds the dialog.
 */
package to.uploaded.client.android.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import to.uploaded.client.android.R;

/**
 * Dialog that asks the user to confirm an operation.
 */
public class ConfirmationDialogFragment extends DialogFragment {
	private String title;
	private String message;
	private OnConfirmationListener onConfirmationListener;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Without a listener, OK just closes the dialog, the same as Cancel.
						if (onConfirmationListener != null) {
							onConfirmationListener.onConfirm();
						}
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.create();
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public void setOnConfirmationListener(final OnConfirmationListener onConfirmationListener) {
		this.onConfirmationListener = onConfirmationListener;
	}

	/**
	 * Called from the OK button's click handler, on the main thread.
	 */
	public interface OnConfirmationListener {
		void onConfirm();
	}
}
