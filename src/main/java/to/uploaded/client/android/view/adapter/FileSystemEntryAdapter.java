/*
 * Shows the entries of one folder from the filesystem content provider as list rows, using a
 * CursorLoader that the adapter drives itself. A caller picks the folder with updateCursor, which
 * restarts the loader. onCreateLoader then builds the query from the bundle and the current view
 * mode, and onLoadFinished swaps the result into the adapter. Content-change notifications repeat
 * the last query through the owner and folder that updateCursor stored. bindView fills each row's
 * title, icon and size, and shows a more-options button only when there is a listener, the mode
 * lacks ReadOnly and the entry is writable.
 */
package to.uploaded.client.android.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.Map;

import to.uploaded.client.android.R;
import to.uploaded.client.android.account.contentprovider.UploadedToContentProvider;
import to.uploaded.client.android.util.FormatUtil;
import to.uploaded.client.android.util.StupidUtil;
import to.uploaded.client.android.view.controller.FileSystemInteractionController;

public class FileSystemEntryAdapter extends CursorAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Receives the tapped button as an anchor view, plus the id, name and type of the entry in
	 * that row.
	 */
	public interface OnMoreOptionsListener {
		void onMoreOptionsRequested(View container, String fileSystemEntryId, String fileSystemEntryName, String fileSystemEntryType);
	}

	/**
	 * Values are combined in an EnumSet. This adapter only tests Folders, which limits the query
	 * to folder rows, and ReadOnly, which hides the more-options button.
	 */
	public enum ViewMode {
        /**
         * View all folders and files
         */
        All,
        /**
         * View only folders
         */
		Folders,
		/**
         * Add controls for writable elements
         */
		ReadWrite,
		/**
		 * Hide all interaction controls
		 */
        ReadOnly
	}

	private final Context context;
	private final LoaderManager loaderManager;
	private final int loaderId;
	/**
	 * Stored by updateCursor so that onContentChanged can rerun the same query.
	 */
	private String currentOwnerName;
	private String currentFolderId;
	private final OnMoreOptionsListener onMoreOptionsListener;
	private final int layoutId;
	/**
	 * Looked up with the lowercased file extension to pick an icon resource.
	 */
	private Map<String, Integer> ftMap;
	/**
	 * Defaults to All and ReadWrite. It is read in bindView and onCreateLoader, so a change only
	 * affects rows bound and loaders created after it.
	 */
	private EnumSet<ViewMode> viewMode;

	public FileSystemEntryAdapter(final Context context, final LoaderManager loaderManager, final int loaderId, final OnMoreOptionsListener onMoreOptionsListener, final int layoutId) {
		// The cursor stays null until the loader delivers one. The observer flag makes the adapter
		// watch the cursor, so onContentChanged runs when the cursor's data changes.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
		this.loaderManager = loaderManager;
		this.loaderId = loaderId;
		this.onMoreOptionsListener = onMoreOptionsListener;
		this.layoutId = layoutId;
		ftMap = StupidUtil.createFileTypeToDrawableMapping();
		viewMode = EnumSet.of(ViewMode.All, ViewMode.ReadWrite);
	}

	public FileSystemEntryAdapter(final Context context, final LoaderManager loaderManager, final int loaderId, final OnMoreOptionsListener onMoreOptionsListener) {
		this(context, loaderManager, loaderId, onMoreOptionsListener, R.layout.view_file_entry);
	}

	public void setViewMode(final EnumSet<ViewMode> viewMode) {
		this.viewMode = viewMode;
	}

	@Override
	public View newView(final Context c, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(c);
		final View view = inflater.inflate(layoutId, parent, false);
		bindView(view, c, cursor);
		return view;
	}

	@Override
	public void bindView(final View view, final Context c, final Cursor cursor) {
	    final String fileSystemEntryName = cursor.getString(cursor.getColumnIndex("title"));
		final TextView titleText = TextView.class.cast(view.findViewById(R.id.title));
		titleText.setText(fileSystemEntryName);
		final String extension = cursor.getString(cursor.getColumnIndex("ext"));
		final String fileSystemEntryType = cursor.getString(cursor.getColumnIndex("type"));
		final ImageView fileTypeIcon = ImageView.class.cast(view.findViewById(R.id.file_type_icon));
		final TextView subTitleText = TextView.class.cast(view.findViewById(R.id.subtitle));
		// Folders get the folder icon and an empty subtitle, and the size column is read only for
		// other types.
		if ("folder".equals(fileSystemEntryType)) {
			fileTypeIcon.setImageResource(R.drawable.ic_folder_down);
			subTitleText.setText("");
		} else {
			// An extension such as "JPG" is looked up as "jpg". A null or unmapped extension falls
			// back to the question-mark icon.
			if (extension != null && ftMap.containsKey(extension.toLowerCase())) {
				fileTypeIcon.setImageResource(ftMap.get(extension.toLowerCase()));
			} else {
				fileTypeIcon.setImageResource(R.drawable.ic_filetype_questionmark);
			}
			subTitleText.setText(FormatUtil.formatBytes(cursor.getLong(cursor.getColumnIndex("size"))));
		}
		final ImageView btnMoreOptions = ImageView.class.cast(view.findViewById(R.id.button_more_options));
		// The button is hidden when there is no listener, when the mode has ReadOnly, or when
		// isWriteable rejects the id. Every branch sets the visibility because a recycled row may
		// still show the button from its previous entry.
		if (onMoreOptionsListener != null && !viewMode.contains(ViewMode.ReadOnly)) {
		    final String fileSystemEntryId = cursor.getString(cursor.getColumnIndex("id"));
	        if (FileSystemInteractionController.isWriteable(fileSystemEntryId)) { 
	            // The new listener captures this row's id, name and type and replaces the old one
	            // on each bind, so a recycled row reports the entry it currently shows.
	            btnMoreOptions.setOnClickListener(new View.OnClickListener() {
	    
	                @Override
	                public void onClick(View v) {
	                    onMoreOptionsListener.onMoreOptionsRequested(btnMoreOptions, fileSystemEntryId, fileSystemEntryName, fileSystemEntryType);
	                }
	            });
	            btnMoreOptions.setVisibility(View.VISIBLE);
	        } else {
	            btnMoreOptions.setVisibility(View.GONE);
	        }
		} else {
		    btnMoreOptions.setVisibility(View.GONE);
		}
	}

	/**
	 * restartLoader drops any earlier loader with this id, so results of a previous folder query
	 * are replaced. The new cursor arrives later through onLoadFinished.
	 */
	public void updateCursor(final String ownerName, final String folder) {
		currentOwnerName = ownerName;
		currentFolderId = folder;
		final Bundle bundle = new Bundle();
		bundle.putString("ownerName", ownerName);
		bundle.putString("folderId", folder);
		loaderManager.restartLoader(loaderId, bundle, this);
	}

	@Override
	protected void onContentChanged() {
		// This reuses the owner and folder from the last updateCursor call.
		updateCursor(currentOwnerName, currentFolderId);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
		Loader<Cursor> fsCursorLoader = null;
		if (loaderId == id) {
			final String ownerName = bundle.getString("ownerName");
			final String folderId = bundle.getString("folderId");
			// This matches rows owned by ownerName whose parent or folder column equals folderId,
			// so folderId is bound twice. For example, owner "a" and folder "f" give the arguments
			// {a, f, f}.
			final String ownerSelection = String.format("%s = ? AND (parent = ? OR folder = ?)", "owner");
	        final String[] ownerSelectionArgs = new String[] { ownerName, folderId, folderId };
	        // In Folders mode "type = ?" is appended, and "folder" becomes the fourth argument
	        // after the three owner arguments.
	        if (viewMode.contains(ViewMode.Folders)) {
                final String onlyFoldersSelection = "type = ?";
	            fsCursorLoader = new CursorLoader(
	                    context, UploadedToContentProvider.FS_CONTENT_URI, null, 
	                    String.format("%s AND %s", ownerSelection, onlyFoldersSelection), 
	                    new String[] { ownerName, folderId, folderId, "folder" }, 
	                    null);
	        } else {
	            fsCursorLoader = new CursorLoader(
	                    context, UploadedToContentProvider.FS_CONTENT_URI, null, 
	                    ownerSelection, 
	                    ownerSelectionArgs, 
	                    null);
	        }
		}
		// Null is returned for any other loader id.
		return fsCursorLoader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		// Ids are compared so that other loaders sharing the LoaderManager cannot replace this
		// adapter's cursor. swapCursor does not close the old cursor, which the loader manages.
		if (loaderId == loader.getId()) {
			swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		if (loaderId == loader.getId()) {
			// The reference is dropped so the adapter does not use a cursor that the loader is
			// about to close.
			swapCursor(null);
		}
	}
}
