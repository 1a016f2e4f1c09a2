/*
 * Lets the user browse the folder tree in a dialog and pick a destination folder. onAttach
 * measures the window and creates the list adapter, onCreateDialog builds the list and buttons and
 * loads the starting folder, and onStart applies the measured height. destinationFolderId holds
 * the folder being browsed: list clicks and the navigate-up button change it, then call
 * updateFolderList to refresh the title, icon and list. Select reports that folder to the callback
 * and Cancel reports that none was chosen.
 */
package to.uploaded.client.android.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.EnumSet;

import roboguice.fragment.RoboDialogFragment;

import to.uploaded.client.android.R;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.util.DBUtil;
import to.uploaded.client.android.view.adapter.FileSystemEntryAdapter;

/**
 * Dialog that is able to choose a target folder. 
 *
 */
public class FolderChooserDialogFragment extends RoboDialogFragment {
	/**
	 * Names this dialog's loader in the activity's support loader manager, so it has to differ
	 * from any other loader id used in the same activity.
	 */
	private static final int LOADER_ID_FOLDER_CHOOSER = 103;

	/**
	 * Injected by RoboGuice; only its userId is used, to scope the folder list.
	 */
	@Inject
	private Settings settings;

	private FileSystemEntryAdapter folderListAdapter;
	private ListView folderListView;
	private TextView currentFolderIndicator;
	private ImageView parentFolderIcon;
	/**
	 * Folder currently shown, with "0" meaning the root; it changes on every navigation step and
	 * is the value Select hands to the callback.
	 */
	private String destinationFolderId;
	private View view;
	/**
	 * Null for an instance restored by the framework, so both button handlers check it before
	 * calling.
	 */
	private final FolderChooserCallback folderChooserCallback;
	/**
	 * Pixel height for the dialog view, computed in onAttach and applied in onStart.
	 */
	private int height;

	/**
	 * Used by the framework to restore the dialog, e.g. after a rotation: it opens at the root and
	 * has no callback.
	 */
	public FolderChooserDialogFragment() {
		this("0", null);
	}

	public FolderChooserDialogFragment(final String destinationFolderId, final FolderChooserCallback folderChooserCallback) {
		this.destinationFolderId = destinationFolderId;
		this.folderChooserCallback = folderChooserCallback;
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The cast to FragmentActivity below needs this; it is required for the support loader
		// manager.
		if(!(activity instanceof FragmentActivity)) {
			throw new RuntimeException(FolderChooserDialogFragment.class.getCanonicalName() + 
					"can only be attached to an instance of " + FragmentActivity.class.getCanonicalName());
		}
		
		final Window window = activity.getWindow();
		Rect displayRectangle = new Rect();
		
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		// For example, a visible frame 1000 pixels high gives 800; the int cast drops any
		// fraction.
		height = (int) (displayRectangle.height() * 0.8F);
		// Created here so it already exists when onCreateDialog configures it; its rows come later
		// through updateCursor in updateFolderList.
		folderListAdapter = new FileSystemEntryAdapter(
				getActivity(), ((FragmentActivity) activity).getSupportLoaderManager(), 
				LOADER_ID_FOLDER_CHOOSER, null, R.layout.view_file_entry_folder_chooser);
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		view = getActivity().getLayoutInflater().inflate(R.layout.dlg_folder_chooser, null);
		// Sets the Folders and ReadOnly view modes before the adapter is attached to the list.
		folderListAdapter.setViewMode(
				EnumSet.of(FileSystemEntryAdapter.ViewMode.Folders, FileSystemEntryAdapter.ViewMode.ReadOnly));
		folderListView = ListView.class.cast(view.findViewById(R.id.folder_list_view));
		folderListView.setAdapter(folderListAdapter);

		currentFolderIndicator = TextView.class.cast(view.findViewById(R.id.field_current_folder)); 
		parentFolderIcon = ImageView.class.cast(view.findViewById(R.id.parent_folder_icon));

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final AlertDialog dialog = builder
				.setPositiveButton(R.string.dlg_folder_chooser_btn_select, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Reports the folder being browsed, not a row the user merely clicked,
						// since a click navigates into that row.
						if(FolderChooserDialogFragment.this.folderChooserCallback != null) {
							FolderChooserDialogFragment.this.folderChooserCallback.onFolderChosen(destinationFolderId);
						}
					}
				})
				.setNegativeButton(R.string.dlg_folder_chooser_btn_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						if(FolderChooserDialogFragment.this.folderChooserCallback != null) {
							FolderChooserDialogFragment.this.folderChooserCallback.onNoFolderChosen();
						}
					}
				})
				.create();
		
		// Zero spacing on every side places the custom view flush with the dialog edges.
		dialog.setView(view, 0, 0, 0, 0);
					
		// add click listeners
		folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				onFolderEntrySelected(position);
			}
		});
		
		view.findViewById(R.id.btn_navigate_up).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				onNavigateUpClicked();
			}
		});
		
		// initial update of folder list
		updateFolderList();
				
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs after onCreateDialog, so view is set and already placed in the dialog, and
		// its layout params can take the height from onAttach.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = height;
		view.setLayoutParams(layoutParams);
	}
	
	private void onNavigateUpClicked() {
		// At the root the button does nothing.
		if(!isRootFolder()) {
			// The parent is looked up through the content resolver, then the list reloads for it.
			destinationFolderId = DBUtil.getParentFolderId(
					getActivity().getContentResolver(), destinationFolderId, "folder");
			updateFolderList();
		}
	}
	
	private void onFolderEntrySelected(final int position) {
		// get id from clicked position
		final Cursor cursor = Cursor.class.cast(folderListAdapter.getItem(position));
		destinationFolderId = cursor.getString(cursor.getColumnIndex("id"));
		updateFolderList();
	}
	
	private void updateFolderList() {
		String folderTitle;
		
		// The root gets a fixed title and the home icon; any other folder gets its stored title
		// and the up icon.
		if(isRootFolder()) {
			folderTitle = getActivity().getString(R.string.title_root_folder);
			parentFolderIcon.setImageResource(R.drawable.ic_folder_home);
		} else {
			folderTitle = DBUtil.getTitleForFolderId(
					getActivity(). getContentResolver(), destinationFolderId);
			parentFolderIcon.setImageResource(R.drawable.ic_folder_up);			
		}
		
		currentFolderIndicator.setText(folderTitle);
		// Reloads the list for the settings user id and the current folder; runs when the dialog
		// opens and after each navigation step.
		folderListAdapter.updateCursor(settings.userId(), destinationFolderId);
	}
	
	private boolean isRootFolder() {
		return "0".equals(destinationFolderId);
	}
	
	/**
	 * Each button press calls one of these methods; Select calls onFolderChosen and Cancel calls
	 * onNoFolderChosen, and nothing is called when no callback was given.
	 */
	public interface FolderChooserCallback {
		void onFolderChosen(String folderId);
		void onNoFolderChosen();
	}
}
