/*
 * Shows the contents of one remote folder as a loader-backed list and reuses the same activity
 * instance to move between folders. openFolder starts HomeActivity with FLAG_ACTIVITY_SINGLE_TOP,
 * so onNewIntent swaps in the intent carrying the new folder id, and onResume then rebuilds the
 * title, the list cursor and the sync for that folder. While no credentials are saved, onResume
 * sends the user to LoginActivity instead. Tapping a folder opens it, and tapping a file opens or
 * downloads it. The per-row more-options callback builds a quick action menu whose clicks go to
 * the FileSystemInteractionController with the saved auth token.
 */
package to.uploaded.client.android.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;

import java.io.File;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

import to.uploaded.client.android.R;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.service.DataStorageService;
import to.uploaded.client.android.util.DBUtil;
import to.uploaded.client.android.util.FormatUtil;
import to.uploaded.client.android.util.IntentUtil;
import to.uploaded.client.android.util.NetworkUtil;
import to.uploaded.client.android.view.activity.base.RoboSherlockFragmentActivity;
import to.uploaded.client.android.view.activity.upload.UploadOverviewActivity;
import to.uploaded.client.android.view.adapter.FileSystemEntryAdapter;
import to.uploaded.client.android.view.controller.FileSystemInteractionController;
import to.uploaded.client.android.view.dialog.DownloadDialog;
import to.uploaded.client.android.view.menu.FileSystemEntryQuickActionMenu;

/**
 * Home activity
 * 
 */
public class HomeActivity extends RoboSherlockFragmentActivity implements FileSystemEntryAdapter.OnMoreOptionsListener,
                QuickAction.OnActionItemClickListener {
    /**
     * Loader ID for the home browser
     */
    private static final int LOADER_ID_HOME_BROWSER = 101;
    /**
     * Request code for login activity
     */
    private static final int REQUEST_CODE_LOGIN = 201;
    /**
     * Quick action for "share"
     */
    private static final int QUICK_ACTION_SHARE = 101;

    /**
     * Quick action for "delete"
     */
    private static final int QUICK_ACTION_DELETE = 102;

    /**
     * Quick action for "rename"
     */
    private static final int QUICK_ACTION_RENAME = 103;

    /**
     * Quick action for "move"
     */
    private static final int QUICK_ACTION_MOVE = 104;
    /**
     * Intent argument
     */
    public static final String INTENT_EXTRA_FOLDER_ID = "folderId";

    /**
     * Download progress dialog
     */
    @Inject
    private DownloadDialog downloadProgressDialog;

    /**
     * Data storage service
     */
    @Inject
    private DataStorageService dataStorageService;

    /**
     * Settings
     */
    @Inject
    private Settings settings;

    /**
     * File system interaction controller
     */
    @Inject
    private FileSystemInteractionController fileSystemInteractionController;

    /**
     * File list view
     */
    @InjectView(R.id.file_list_view)
    private ListView fileListView;

    /**
     * Quick action menu
     */
    private FileSystemEntryQuickActionMenu fileSystemEntryQuickActionMenu;

    /**
     * Action item (share)
     */
    private ActionItem actionItemShare;

    /**
     * Action item (delete)
     */
    private ActionItem actionItemDelete;

    /**
     * Action item (rename)
     */
    private ActionItem actionItemRename;

    /**
     * Action item (move)
     */
    private ActionItem actionItemMove;

    /**
     * File list adapter
     */
    private FileSystemEntryAdapter fileListAdapter;

    /**
     * Current folder ID
     */
    private String currentFolderId;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, so this call comes straight
        // after super; the spinner it enables is then hidden until something turns it on.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.act_home);
        setSupportProgressBarIndeterminateVisibility(false);

        // Builds the four shared ActionItems once; onMoreOptionsRequested adds them to each new
        // menu, so this must run before any row can request more options.
        createFileSystemQuickActionMenu();
        // The injected fileListView only exists once setContentView has run, so the adapter is
        // attached here and not earlier.
        createFileListView();

        // The returned flag is ignored here; setup goes on without a connection.
        NetworkUtil.ensureInternetConnection(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // Replacing the stored intent is what lets initFileBrowser, called from the following
        // onResume, read the new folder id; without it getIntent would still return the first
        // folder.
        setIntent(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // With no saved credentials the login screen starts. When it finishes, this activity
        // resumes and the check runs again, so a cancelled login leads straight back to
        // LoginActivity and a successful one reaches initFileBrowser.
        if (!settings.hasCredentials()) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN);
        } else {
            initFileBrowser();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The controller is released before the superclass tears the activity down.
        fileSystemInteractionController.destroy();
        super.onDestroy();
    }

    /**
     * Initializes the file browser
     */
    private void initFileBrowser() {
        String currentFolderTitle;
        // A null or empty extra means the root, whose id is "0"; for example, the first launch
        // carries no extra and lands there.
        currentFolderId = getIntent().getStringExtra(INTENT_EXTRA_FOLDER_ID);
        if (StringUtils.isEmpty(currentFolderId)) {
            currentFolderId = "0";
        }
        // The root gets the home icon and no up arrow. Any other folder enables the action bar
        // home button, which onOptionsItemSelected routes to navigateUp.
        if ("0".equals(currentFolderId)) {
            currentFolderTitle = getString(R.string.title_root_folder);
            getSupportActionBar().setIcon(R.drawable.ic_folder_home);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            getSupportActionBar().setIcon(R.drawable.ic_folder_up);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // A non-root folder's title is read from the local database, so it depends on that
            // folder having been stored earlier.
            currentFolderTitle = DBUtil.getTitleForFolderId(getContentResolver(), currentFolderId);
        }
        getSupportActionBar().setTitle(currentFolderTitle);

        // Points the list loader at this user's entries in the current folder, so locally stored
        // rows can appear before any sync.
        fileListAdapter.updateCursor(settings.userId(), currentFolderId);

        // A sync is requested only when a network is present; offline, the list shows whatever is
        // already stored.
        if (NetworkUtil.isNetworkAvailable(this)) {
            fileSystemInteractionController.requestSync(currentFolderId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.file_browser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every case in the switch counts as handled except the default, which defers to the
        // superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUp();
                break;

            case R.id.menu_action_upload: {
                final Intent intent = new Intent(this, UploadOverviewActivity.class);
                // The upload screen receives the current folder as its target under the key
                // "destinationFolderId".
                intent.putExtra("destinationFolderId", currentFolderId);
                startActivity(intent);
                break;
            }

            case R.id.menu_new_folder:
                // Folder creation and refresh run only when ensureInternetConnection returns true;
                // otherwise the menu item does nothing further.
                if (NetworkUtil.ensureInternetConnection(this)) {
                    fileSystemInteractionController.createFolder(settings.authToken(), currentFolderId);
                }
                break;

            case R.id.menu_refresh:
                if (NetworkUtil.ensureInternetConnection(this)) {
                    fileSystemInteractionController.requestSync(currentFolderId);
                }
                break;

            case R.id.menu_account:
                startActivity(new Intent(this, UserInfoActivity.class));
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Creates the action items of the quick action menu with their ID, text and icon.
     */
    private void createFileSystemQuickActionMenu() {
        // The ids passed here are the QUICK_ACTION_* constants that onItemClick switches on, so
        // the two must stay in step.
        actionItemShare = new ActionItem(QUICK_ACTION_SHARE, getString(R.string.action_share), getResources()
                        .getDrawable(R.drawable.ic_menu_share));
        actionItemDelete = new ActionItem(QUICK_ACTION_DELETE, getString(R.string.action_delete), getResources()
                        .getDrawable(R.drawable.ic_menu_delete));
        actionItemRename = new ActionItem(QUICK_ACTION_RENAME, getString(R.string.action_rename), getResources()
                        .getDrawable(R.drawable.ic_menu_edit));
        actionItemMove = new ActionItem(QUICK_ACTION_MOVE, getString(R.string.action_move), getResources().getDrawable(
                        R.drawable.ic_menu_move));
    }

    /**
     * Creates the file list view
     */
    private void createFileListView() {
        fileListAdapter = new FileSystemEntryAdapter(this, getSupportLoaderManager(), LOADER_ID_HOME_BROWSER, this);
        fileListView.setAdapter(fileListAdapter);
        // A plain row tap reaches onFileSystemEntrySelected with the row position; the
        // more-options path comes through the adapter's listener instead.
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                onFileSystemEntrySelected(position);
            }
        });
        // Blocking descendant focus keeps focusable children inside a row from taking focus, so
        // the row itself still receives the tap.
        fileListView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        // Shows the layout's android.R.id.empty view while the adapter has no rows.
        fileListView.setEmptyView(findViewById(android.R.id.empty));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(final QuickAction source, final int pos, final int actionId) {
        // Every action works on the entry stored in the latest menu by its show call; an id not
        // listed here falls through the switch and does nothing.
        switch (actionId) {
            case QUICK_ACTION_SHARE:
                IntentUtil
                                .shareUploadedToFile(this, fileSystemEntryQuickActionMenu.getFileSystemEntryId());
                break;
            case QUICK_ACTION_DELETE:
                fileSystemInteractionController.deleteFileSystemEntry(settings.authToken(),
                                fileSystemEntryQuickActionMenu.getFileSystemEntryId(),
                                fileSystemEntryQuickActionMenu.getFileSystemEntryName(),
                                fileSystemEntryQuickActionMenu.getFileSystemEntryType());
                break;
            case QUICK_ACTION_RENAME:
                fileSystemInteractionController.renameFileSystemEntry(settings.authToken(),
                                fileSystemEntryQuickActionMenu.getFileSystemEntryId(),
                                fileSystemEntryQuickActionMenu.getFileSystemEntryName(),
                                fileSystemEntryQuickActionMenu.getFileSystemEntryType());
                break;

            case QUICK_ACTION_MOVE:
                fileSystemInteractionController.moveFileSystemEntry(settings.authToken(),
                                fileSystemEntryQuickActionMenu.getFileSystemEntryId(),
                                fileSystemEntryQuickActionMenu.getFileSystemEntryName(),
                                fileSystemEntryQuickActionMenu.getFileSystemEntryType());
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMoreOptionsRequested(final View view, final String fileSystemEntryId,
                    final String fileSystemEntryName, final String fileSystemEntryType) {
        // The previous menu's listener is cleared so that a replaced menu can no longer send
        // clicks here.
        if (fileSystemEntryQuickActionMenu != null) {
            fileSystemEntryQuickActionMenu.setOnActionItemClickListener(null);
        }
        fileSystemEntryQuickActionMenu = new FileSystemEntryQuickActionMenu(this, 0);
        fileSystemEntryQuickActionMenu.setOnActionItemClickListener(this);

        // Share is offered only for entries of type "file", and delete and rename only when the
        // controller reports the id as writeable. Move is always added, so a non-writeable folder
        // offers just move.
        if ("file".equals(fileSystemEntryType)) {
            fileSystemEntryQuickActionMenu.addActionItem(actionItemShare);
        }
        if (FileSystemInteractionController.isWriteable(fileSystemEntryId)) {
            fileSystemEntryQuickActionMenu.addActionItem(actionItemDelete);
            fileSystemEntryQuickActionMenu.addActionItem(actionItemRename);
        }
        fileSystemEntryQuickActionMenu.addActionItem(actionItemMove);

        // show records the entry's id, name and type on the menu, which onItemClick later reads
        // back.
        fileSystemEntryQuickActionMenu.show(view, fileSystemEntryId, fileSystemEntryName, fileSystemEntryType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back in a subfolder opens the parent folder in place when the database knows it. At the
        // root, or when no parent is found, the key falls through to the default handling and
        // onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK && !"0".equals(currentFolderId)) {
            // go up to parent folder
            final String parentFolderId = DBUtil.getParentFolderId(getContentResolver(), currentFolderId, "folder");
            if (parentFolderId != null) {
                openFolder(parentFolderId);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Navigates up to the parent folder
     */
    private void navigateUp() {
        // Does nothing when the local database has no parent for the current folder.
        final String parentFolderId = DBUtil.getParentFolderId(getContentResolver(), currentFolderId, "folder");
        if (parentFolderId != null) {
            openFolder(parentFolderId);
        }
    }

    /**
     * Handles the selection of a file or folder in the view
     * 
     * @param position
     *            the position in the list model
     */
    private void onFileSystemEntrySelected(final int position) {
        // The adapter item is the cursor moved to that row, so the columns read below belong to
        // the tapped entry.
        final Cursor cursor = Cursor.class.cast(fileListAdapter.getItem(position));

        final String type = cursor.getString(cursor.getColumnIndex("type"));
        final String selectedId = cursor.getString(cursor.getColumnIndex("id"));
        // Any type other than "folder" is treated as a file and goes to downloadFile.
        if ("folder".equals(type)) {
            openFolder(selectedId);
        } else {
            downloadFile(selectedId);
        }
    }

    /**
     * Opens a folder
     * 
     * @param folderId
     *            the folder ID
     */
    private void openFolder(final String folderId) {
        final Intent intent = new Intent(this, HomeActivity.class);
        // SINGLE_TOP makes Android deliver this intent to the running HomeActivity through
        // onNewIntent instead of stacking a new one, and NO_ANIMATION makes the folder switch
        // instant.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(INTENT_EXTRA_FOLDER_ID, folderId);
        startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Leaves with no exit animation, matching the unanimated folder switches.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Downloads a file
     * 
     * @param fileId
     *            the file ID
     */
    private void downloadFile(final String fileId) {
        // The connection check comes first, so even a file already on disk is not opened while
        // this returns false.
        if (NetworkUtil.ensureInternetConnection(this)) {
            // A local copy that still exists is opened directly and no download starts.
            final String filepath = DBUtil.getFilepathForFile(getContentResolver(), fileId);
            if (filepath != null) {
                final File file = new File(filepath);
                if (file.exists()) {
                    IntentUtil.openFile(this, file);
                    return;
                }
            }
            final Long fileSize = DBUtil.getSizeOfFile(getContentResolver(), fileId);
            // With an unknown size the space check is skipped and the download path is taken. For
            // example, a 500 MB file with 200 MB free shows the insufficient-space dialog instead.
            if (fileSize != null && !dataStorageService.isSpaceAvailable(fileSize)) {
                showInsufficientSpaceDialog(fileSize);
            } else {
                String extension = DBUtil.getExtensionForFile(getContentResolver(), fileId);
                if (extension != null) {
                    // Lowercased so that "PDF" and "pdf" are checked alike; a null extension is
                    // passed on unchanged.
                    extension = extension.toLowerCase();
                }
                // The download starts at once when an app can open the extension. Otherwise the
                // user must confirm in the unsupported-type dialog, whose button starts the same
                // download.
                if (IntentUtil.canOpenExtension(this, extension)) {
                    downloadProgressDialog.downloadFile(settings.authToken(), fileId);
                } else {
                    showUnsupportedFileTypeDialog(extension, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            downloadProgressDialog.downloadFile(settings.authToken(), fileId);
                        }
                    });
                }

            }
        }
    }

    /**
     * Shows a "Insufficient space" dialog
     * 
     * @param fileSize the file size
     */
    private void showInsufficientSpaceDialog(final Long fileSize) {
        // The message is a format string filled with the required size and the current free space,
        // both formatted as bytes, then parsed as HTML so the resource may carry markup.
        new AlertDialog.Builder(this)
                        .setTitle(R.string.dlg_insufficient_space_title)
                        .setMessage(
                                        Html.fromHtml(String.format(getString(R.string.dlg_insufficient_space_message),
                                                        FormatUtil.formatBytes(fileSize),
                                                        FormatUtil.formatBytes(dataStorageService.getFreeSpace()))))
                        .setNegativeButton(R.string.btn_ok, null).setCancelable(true).create().show();
    }

    /**
     * Shows a "Unsupported file type" dialog
     * 
     * @param extension Extension
     * @param onDownloadConfirmationLister Listener
     */
    private void showUnsupportedFileTypeDialog(final String extension,
                    final DialogInterface.OnClickListener onDownloadConfirmationLister) {
        // Only the positive button runs the given listener; cancelling or dismissing the dialog
        // starts nothing.
        new AlertDialog.Builder(this)
                        .setTitle(R.string.dlg_unsupported_filetype_title)
                        .setMessage(
                                        Html.fromHtml(String.format(getString(R.string.dlg_unsupported_filetype_message),
                                                        extension))).setPositiveButton(R.string.btn_download_anyway,
                                        onDownloadConfirmationLister).setNegativeButton(R.string.btn_cancel, null)
                        .setCancelable(true).create().show();
    }
}
