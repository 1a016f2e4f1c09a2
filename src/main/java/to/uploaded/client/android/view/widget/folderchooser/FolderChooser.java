package to.uploaded.client.android.view.widget.folderchooser;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.apache.commons.lang.StringUtils;

import to.uploaded.client.android.R;
import to.uploaded.client.android.util.DBUtil;
import to.uploaded.client.android.view.fragment.FolderChooserDialogFragment;

/**
 * Utility control that combines a {@link Button} for showing the currently
 * selected destination folder and the 
 * {@link to.uploaded.client.android.view.fragment.FolderChooserDialogFragment
 * FolderChooserDialogFragment} for choosing a new folder.
 * 
 */
public class FolderChooser extends LinearLayout {
	private String destinationFolderId;
	private Button btnChooseFolder;
	private FragmentActivity fragmentActivity;
	
	public FolderChooser(final FragmentActivity fragmentActivity) {
		super(fragmentActivity);
		initControl();		
	}
	
	public FolderChooser(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}
	
	public FolderChooser(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}

	/**
	 * Every constructor runs this, so the control cannot be used without a FragmentActivity
	 * context.
	 */
	private void initControl() {
		// can only work when connected to a fragment activity
		if(!(getContext() instanceof FragmentActivity)) {
			throw new RuntimeException(FolderChooser.class.getCanonicalName() +
					" can only be attached to an instance " + 
					"of " + FragmentActivity.class.getCanonicalName());
		}
		
		// make context available widely
		fragmentActivity = FragmentActivity.class.cast(getContext());
		
		// inflate view
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated without a parent and added with explicit match_parent params below, since
		// params from the layout root are not applied without a parent.
		View view = inflater.inflate(R.layout.view_folder_chooser, null);
		
		// set up button
		btnChooseFolder = Button.class.cast(view.findViewById(R.id.btn_choose_folder));
		btnChooseFolder.setText(R.string.title_root_folder);
		
		// add inflated view to this layout
		addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		btnChooseFolder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				showDialog();
			}
		});
		
		// initially set to root folder
		setDestinationFolderId("0");
	}
	
	private void showDialog() {
		// Starts from the current selection, so the dialog opens in the last chosen folder.
		final FolderChooserDialogFragment folderChooserDialogFragment = 
			new FolderChooserDialogFragment(
					destinationFolderId, new FolderChooserDialogFragment.FolderChooserCallback() {
						
						@Override
						public void onFolderChosen(final String destinationFolderId) {
							// when a folder has been selected set folder id
							// thereby updating the button text
							setDestinationFolderId(destinationFolderId);
						}
		
						@Override
						public void onNoFolderChosen() {
							// nothing to do here
						}
					});		
		folderChooserDialogFragment.show(fragmentActivity.getSupportFragmentManager(), "folderChooserDialog");
	}

	/**
	 * Null, empty and "0" all mean root and are stored as "0". Any other id has its title looked
	 * up to label the button.
	 */
	public void setDestinationFolderId(final String destinationFolderId) {
		if("0".equals(destinationFolderId) ||
				StringUtils.isEmpty(destinationFolderId)) {
			this.destinationFolderId = "0";
			btnChooseFolder.setText(R.string.title_root_folder);
		} else {
			this.destinationFolderId = destinationFolderId;
			btnChooseFolder.setText(DBUtil.getTitleForFolderId(
					getContext().getContentResolver(), destinationFolderId));
		}
	}
	
	public String getDestinationFolderId() {
		return destinationFolderId;
	}
}
