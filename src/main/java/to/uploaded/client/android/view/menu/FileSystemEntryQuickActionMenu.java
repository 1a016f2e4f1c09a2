/*
 * Quick-action popup that remembers the id, name and type of the file-system entry it was opened
 * for, so action handlers can read them back through the getters. show stores all three values
 * before displaying the menu at the anchor; the setters change a value without showing anything.
 */
package to.uploaded.client.android.view.menu;

import android.content.Context;
import android.view.View;

import net.londatiga.android.QuickAction;

public class FileSystemEntryQuickActionMenu extends QuickAction {
	/**
	 * Null until show or a setter is called; each call to show replaces all three values.
	 */
	private String fileSystemEntryId;
	private String fileSystemEntryName;
	private String fileSystemEntryType;
	
	public FileSystemEntryQuickActionMenu(Context context, int orientation) {
		super(context, orientation);
	}
	
	public void show(
			final View anchor, final String fileSystemEntryId, 
			final String fileSystemEntryName, final String fileSystemEntryType) {
		// store information and show menu
		this.fileSystemEntryId = fileSystemEntryId;
		this.fileSystemEntryName = fileSystemEntryName;
		this.fileSystemEntryType = fileSystemEntryType;
		
		// The values are stored first, so they are already in place when the menu appears.
		super.show(anchor);
	}
	
	public String getFileSystemEntryId() {
		return fileSystemEntryId;
	}
	
	public void setFileSystemEntryId(final String fileSystemEntryId) {
		this.fileSystemEntryId = fileSystemEntryId;
	}
	
	public String getFileSystemEntryName() {
		return fileSystemEntryName;
	}
	
	public void setFileSystemEntryName(final String fileSystemEntryName) {
		this.fileSystemEntryName = fileSystemEntryName;
	}
	
	public String getFileSystemEntryType() {
		return fileSystemEntryType;
	}
	
	public void setFileSystemEntryType(final String fileSystemEntryType) {
		this.fileSystemEntryType = fileSystemEntryType;
	}
}
