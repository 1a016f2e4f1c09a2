/*
 * Builds ready-made dialog fragments for creating a folder, renaming an entry, confirming a
 * delete, and showing login or logout progress, taking their texts from string resources of the
 * given Context. Each factory creates a new fragment, sets its listener and texts, and returns it
 * without showing it. The caller shows the fragment and receives the user's answer through the
 * listener it passed in. The progress dialogs take no listener and only get a title and a message.
 */
package to.uploaded.client.android.util;

import android.content.Context;

import to.uploaded.client.android.R;
import to.uploaded.client.android.view.fragment.ConfirmationDialogFragment;
import to.uploaded.client.android.view.fragment.OperationInProgressDialogFragment;
import to.uploaded.client.android.view.fragment.QueryInputDialogFragment;

public class DialogUtil {

	/**
	 * The folder dialog has a folder icon and no current value, so the input starts empty.
	 */
	public static QueryInputDialogFragment createQueryInputFolderDialog(Context context, QueryInputDialogFragment.OnInputListener onInputListener) {
		QueryInputDialogFragment dlg = new QueryInputDialogFragment();

		dlg.setOnInputListener(onInputListener);
		dlg.setIconResourceId(R.drawable.ic_folder_home);
		dlg.setTitle(context.getString(R.string.dlg_create_folder_title));
		dlg.setHint(context.getString(R.string.hint_folder_name));
		dlg.setPositiveButtonText(context.getString(R.string.btn_create_folder));
		dlg.setNegativeButtonText(context.getString(R.string.btn_cancel));

		return dlg;
	}

	/**
	 * The current name is pre-filled so the user edits the existing title. Unlike the folder
	 * dialog, no icon is set.
	 */
	public static QueryInputDialogFragment createQueryInputRenameDialog(Context context, String currentValue, QueryInputDialogFragment.OnInputListener onInputListener) {
		QueryInputDialogFragment dlg = new QueryInputDialogFragment();
		dlg.setOnInputListener(onInputListener);
		dlg.setTitle(context.getString(R.string.dlg_rename_title));
		dlg.setHint(context.getString(R.string.hint_new_name));
		dlg.setCurrentValue(currentValue);
		dlg.setPositiveButtonText(context.getString(R.string.btn_rename));
		dlg.setNegativeButtonText(context.getString(R.string.btn_cancel));

		return dlg;
	}

	public static ConfirmationDialogFragment createDeleteFileSystemEntryConfirmationDialog(Context context, String fsEntryTitle, ConfirmationDialogFragment.OnConfirmationListener onConfirmationListener) {
		ConfirmationDialogFragment dlg = new ConfirmationDialogFragment();
		dlg.setTitle(context.getString(R.string.dlg_confirmation_deletion_title));
		// The message resource is a format pattern, and fsEntryTitle fills its placeholder, so the
		// entry's own title appears in the question.
		dlg.setMessage(String.format(context.getString(R.string.dlg_confirmation_deletion_message), fsEntryTitle));
		dlg.setOnConfirmationListener(onConfirmationListener);

		return dlg;
	}

	public static OperationInProgressDialogFragment createLoginOperationInProgressDialog(Context context) {
		OperationInProgressDialogFragment dlg = new OperationInProgressDialogFragment();

		dlg.setTitle(context.getString(R.string.dlg_login_title));
		dlg.setMessage(context.getString(R.string.dlg_login_message));

		return dlg;
	}

	public static OperationInProgressDialogFragment createLogoutOperationInProgressDialog(Context context) {
		OperationInProgressDialogFragment dlg = new OperationInProgressDialogFragment();

		dlg.setTitle(context.getString(R.string.dlg_logout_title));
		dlg.setMessage(context.getString(R.string.dlg_logout_message));

		return dlg;
	}
}
