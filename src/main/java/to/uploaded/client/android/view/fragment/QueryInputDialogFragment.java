/*
 * Alert dialog wrapping one single-line EditText, built from fields the caller sets beforehand,
 * that passes the typed text to a listener when the positive button is pressed. onCreateDialog
 * reads every field when it builds the dialog, so a setter called after that point changes nothing
 * on screen.
 */
package to.uploaded.client.android.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Dialog that asks the user for one line of text, e.g. a folder name.
 */
public class QueryInputDialogFragment extends DialogFragment {
	private OnInputListener onInputListener;
	/**
	 * Drawable resource for the title icon; stays 0 when setIconResourceId is never called.
	 */
	private int iconResourceId;
	private String title;
	private String hint;
	private String currentValue;
	private String positiveButtonText;
	private String negativeButtonText;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final EditText inputField = new EditText(getActivity());
		inputField.setSingleLine(true);
		inputField.setHint(hint);
		// currentValue pre-fills the field, e.g. an entry's old name for a rename; the hint shows
		// only while the field is empty.
		inputField.setText(currentValue);

		return new AlertDialog.Builder(getActivity())
				.setIcon(iconResourceId)
				.setTitle(title)
				.setView(inputField)
				.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if (onInputListener != null) {
							// The text is passed on as typed, without trimming, and may be empty.
							onInputListener.onInput(inputField.getText().toString());
						}
					}
				})
				.setNegativeButton(negativeButtonText, null)
				.create();
	}

	public void setOnInputListener(final OnInputListener onInputListener) {
		this.onInputListener = onInputListener;
	}

	public void setIconResourceId(final int iconResourceId) {
		this.iconResourceId = iconResourceId;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setHint(final String hint) {
		this.hint = hint;
	}

	public void setCurrentValue(final String currentValue) {
		this.currentValue = currentValue;
	}

	public void setPositiveButtonText(final String positiveButtonText) {
		this.positiveButtonText = positiveButtonText;
	}

	public void setNegativeButtonText(final String negativeButtonText) {
		this.negativeButtonText = negativeButtonText;
	}

	/**
	 * Receives the field's text at the moment the positive button is pressed.
	 */
	public interface OnInputListener {
		void onInput(String input);
	}
}
