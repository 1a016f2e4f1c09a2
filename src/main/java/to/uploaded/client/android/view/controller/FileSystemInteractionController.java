/*
 * Runs the user-triggered folder and file operations of an activity (create, delete, rename, move)
 * as a chain of dialogs: an internet check, then an input, confirmation or folder-chooser dialog,
 * then a progress dialog that calls the injected API client. On success, each operation brings the
 * local content-provider data in line, either through DBUtil or through a folder sync. Each
 * operation takes the auth token as an argument, while requestSync reads it from Settings.
 * isWriteable answers from a fixed set of ids and needs no instance.
 */
package to.uploaded.client.android.view.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.widget.Toast;

import com.google.inject.Inject;

import java.util.HashSet;

import to.uploaded.client.android.R;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.impl.response.CreateFolderResponse;
import to.uploaded.client.android.api.impl.response.RenameResponse;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.service.DataStorageService;
import to.uploaded.client.android.service.SyncService;
import to.uploaded.client.android.util.DBUtil;
import to.uploaded.client.android.util.DialogUtil;
import to.uploaded.client.android.util.NetworkUtil;
import to.uploaded.client.android.view.activity.base.RoboSherlockFragmentActivity;
import to.uploaded.client.android.view.fragment.APICallProgressDialogFragment;
import to.uploaded.client.android.view.fragment.ConfirmationDialogFragment;
import to.uploaded.client.android.view.fragment.FolderChooserDialogFragment;
import to.uploaded.client.android.view.fragment.QueryInputDialogFragment;

public class FileSystemInteractionController
{
  /**
   * The activity hosts every dialog through its support fragment manager. It also supplies
   * strings, the content resolver and the action-bar progress indicator.
   */
  private final RoboSherlockFragmentActivity activity;

  @Inject
  private IAPIClient apiClient;

  @Inject
  private Settings settings;

  @Inject
  private SyncService syncService;

  @Inject
  private DataStorageService dataStorageService;

  /**
   * Handle for a ContentResolver status-change listener; destroy removes it and then nulls it.
   */
  private Object statusChangeListenerHandle;

  /**
   * Ids that isWriteable reports as read-only. The set is filled once in the static block and is
   * not changed afterwards. "0" is also the root folder id that moveFileSystemEntry uses.
   */
  private static HashSet<String> READ_ONLY_FILE_ENTRY_IDS = new HashSet<String>();

  static
  {
    READ_ONLY_FILE_ENTRY_IDS.add("0");
    READ_ONLY_FILE_ENTRY_IDS.add("1");
    READ_ONLY_FILE_ENTRY_IDS.add("2");
    READ_ONLY_FILE_ENTRY_IDS.add("3");
    READ_ONLY_FILE_ENTRY_IDS.add("4");
  }

  @Inject
  public FileSystemInteractionController(final Activity activity)
  {
    this.activity = (RoboSherlockFragmentActivity) activity;
  }

  public void destroy()
  {
    // Nulling the handle after removal makes a second call to destroy do nothing.
    if(statusChangeListenerHandle != null)
    {
      ContentResolver.removeStatusChangeListener(statusChangeListenerHandle);
      statusChangeListenerHandle = null;
    }
  }

  /**
   * Asks for a folder name, then creates the folder under parentFolderId on the server. Nothing is
   * shown if the connection check returns false.
   */
  public void createFolder(final String authToken, final String parentFolderId)
  {
    if(NetworkUtil.ensureInternetConnection(activity))
    {
      final QueryInputDialogFragment queryDialog =
          DialogUtil.createQueryInputFolderDialog(activity, new QueryInputDialogFragment.OnInputListener()
          {
            @Override
            public void onInput(final String input)
            {
              new APICallProgressDialogFragment<CreateFolderResponse>(
                  String.format(activity.getString(R.string.dlg_server_communication_message_create_folder), input))
              {
                @Override
                protected CreateFolderResponse callAPI()
                {
                  return apiClient.createFolder(authToken, parentFolderId, input);
                }

                @Override
                protected void onSuccess(final CreateFolderResponse result)
                {
                  // The new folder is not written to the local database here. Instead the parent
                  // folder is synced again, so the folder arrives through the sync with the
                  // server's data.
                  requestSync(parentFolderId);
                }
              }.show(activity.getSupportFragmentManager(), "createFolderProgressDialog");
            }
          });
      queryDialog.show(activity.getSupportFragmentManager(), "createFolderDialog");
    }
  }

  /**
   * Asks for confirmation, then deletes on the server according to the type, which must be
   * "folder" or "file". For any other type the confirmation does nothing. The local record is
   * removed only after the API call has succeeded.
   */
  public void deleteFileSystemEntry(final String authToken, final String fileSystemEntryId,
      final String fileSystemEntryName, final String fileSystemEntryType)
  {
    if(NetworkUtil.ensureInternetConnection(activity))
    {
      final ConfirmationDialogFragment confirmationDialog =
          DialogUtil.createDeleteFileSystemEntryConfirmationDialog(activity, fileSystemEntryName,
              new ConfirmationDialogFragment.OnConfirmationListener()
              {
                @Override
                public void onConfirm()
                {
                  if("folder".equals(fileSystemEntryType))
                  {
                    new APICallProgressDialogFragment<Void>(String.format(
                        activity.getString(R.string.dlg_server_communication_message_delete_folder),
                        fileSystemEntryName))
                    {
                      @Override
                      protected Void callAPI()
                      {
                        apiClient.deleteFolder(authToken, fileSystemEntryId);
                        return null;
                      }

                      @Override
                      protected void onSuccess(final Void result)
                      {
                        DBUtil.deleteFileSystemEntry(activity.getContentResolver(), settings.userId(),
                            fileSystemEntryId, fileSystemEntryName);
                      }

                    }.show(activity.getSupportFragmentManager(), "deleteFolderProgressDialog");
                  }
                  else if("file".equals(fileSystemEntryType))
                  {
                    new APICallProgressDialogFragment<Void>(String.format(
                        activity.getString(R.string.dlg_server_communication_message_delete_file), fileSystemEntryName))
                    {
                      @Override
                      protected Void callAPI()
                      {
                        apiClient.deleteFile(authToken, fileSystemEntryId);
                        return null;
                      }

                      @Override
                      protected void onSuccess(final Void result)
                      {
                        DBUtil.deleteFileSystemEntry(activity.getContentResolver(), settings.userId(),
                            fileSystemEntryId, fileSystemEntryName);

                        // Unlike a folder, a file also has its locally stored copy removed, after
                        // its database row is gone.
                        dataStorageService.deleteFile(fileSystemEntryId);
                      }

                    }.show(activity.getSupportFragmentManager(), "deleteFileProgressDialog");
                  }
                }
              });
      confirmationDialog.show(activity.getSupportFragmentManager(), "deletionConfirmationDialog");
    }
  }

  /**
   * Shows the current name as the starting input. The rename runs only for type "folder" or
   * "file", and otherwise the input is ignored.
   */
  public void renameFileSystemEntry(final String authToken, final String fileSystemEntryId,
      final String fileSystemEntryName, final String fileSystemEntryType)
  {
    if(NetworkUtil.ensureInternetConnection(activity))
    {
      final QueryInputDialogFragment queryDialog =
          DialogUtil.createQueryInputRenameDialog(activity, fileSystemEntryName,
              new QueryInputDialogFragment.OnInputListener()
          {
            @Override
            public void onInput(final String newName)
            {
              if("folder".equals(fileSystemEntryType))
              {
                new APICallProgressDialogFragment<RenameResponse>(String.format(
                    activity.getString(R.string.dlg_server_communication_message_renaming), fileSystemEntryName,
                    newName))
                {
                  @Override
                  protected RenameResponse callAPI()
                  {
                    return apiClient.renameFolder(authToken, fileSystemEntryId, newName);
                  }

                  @Override
                  protected void onSuccess(final RenameResponse result)
                  {
                    // The local row takes the name returned in the server's response rather than
                    // the typed input, so it holds whatever name the server kept.
                    DBUtil.renameFileSystemEntry(activity.getContentResolver(), settings.userId(), fileSystemEntryId,
                        result.getName());
                  }
                }.show(activity.getSupportFragmentManager(), "renameFolderProgressDialog");
              }
              else if("file".equals(fileSystemEntryType))
              {
                new APICallProgressDialogFragment<RenameResponse>(String.format(
                    activity.getString(R.string.dlg_server_communication_message_renaming), fileSystemEntryName,
                    newName))
                {
                  @Override
                  protected RenameResponse callAPI()
                  {
                    return apiClient.renameFile(authToken, fileSystemEntryId, newName);
                  }

                  @Override
                  protected void onSuccess(final RenameResponse result)
                  {
                    DBUtil.renameFileSystemEntry(activity.getContentResolver(), settings.userId(), fileSystemEntryId,
                        result.getName());
                  }
                }.show(activity.getSupportFragmentManager(), "renameFileProgressDialog");
              }
            }
          });
      queryDialog.show(activity.getSupportFragmentManager(), "renameDialog");
    }
  }

  /**
   * Opens a folder chooser that starts at the root "0". Choosing no folder leaves everything
   * unchanged.
   */
  public void moveFileSystemEntry(final String authToken, final String fileSystemEntryId,
      final String fileSystemEntryName, final String fileSystemEntryType)
  {
    if(NetworkUtil.ensureInternetConnection(activity))
    {
      final FolderChooserDialogFragment folderChooserDialogFragment =
          new FolderChooserDialogFragment("0", new FolderChooserDialogFragment.FolderChooserCallback()
          {
            @Override
            public void onNoFolderChosen()
            {
              // do nothing
            }

            @Override
            public void onFolderChosen(final String targetFolderId)
            {
              // An entry whose parent is not found locally counts as lying in the root "0".
              final String currentParentFolderId = DBUtil.getParentFolderId(activity.getContentResolver(),
                  fileSystemEntryId, fileSystemEntryType);

              // Choosing the entry's current parent skips the move and makes no API call. For
              // example, an entry lying in "0" that is moved to "0" does nothing.
              if(!currentParentFolderId.equals(targetFolderId))
              {
                final String targetFolderName;
                // A null or "0" target is labelled with the root folder title string, and any
                // other id is looked up in the database for the progress message.
                if((targetFolderId == null) || "0".equals(targetFolderId))
                {
                  targetFolderName = activity.getString(R.string.title_root_folder);
                }
                else
                {
                  targetFolderName = DBUtil.getTitleForFolderId(activity.getContentResolver(), targetFolderId);
                }

                if("folder".equals(fileSystemEntryType))
                {
                  new APICallProgressDialogFragment<Void>(String.format(
                      activity.getString(R.string.dlg_server_communication_message_move_folder), fileSystemEntryName,
                      targetFolderName))
                  {
                    @Override
                    protected Void callAPI()
                    {
                      apiClient.moveFolder(authToken, fileSystemEntryId, targetFolderId);
                      return null;
                    }

                    @Override
                    protected void onSuccess(final Void result)
                    {
                      // The local move uses the same targetFolderId that was sent to the server,
                      // so both sides agree on the new parent.
                      DBUtil.moveFolder(activity.getContentResolver(), settings.userId(), fileSystemEntryId,
                          targetFolderId);
                    }

                  }.show(activity.getSupportFragmentManager(), "moveFolderProgressDialog");
                }
                else if("file".equals(fileSystemEntryType))
                {
                  new APICallProgressDialogFragment<Void>(String.format(
                      activity.getString(R.string.dlg_server_communication_message_move_file), fileSystemEntryName,
                      targetFolderName))
                  {
                    @Override
                    protected Void callAPI()
                    {
                      apiClient.moveFile(authToken, fileSystemEntryId, targetFolderId);
                      return null;
                    }

                    @Override
                    protected void onSuccess(final Void result)
                    {
                      DBUtil.moveFile(activity.getContentResolver(), settings.userId(), fileSystemEntryId,
                          targetFolderId);
                    }

                  }.show(activity.getSupportFragmentManager(), "moveFileProgressDialog");
                }
              }
            }
          });
      folderChooserDialogFragment.show(activity.getSupportFragmentManager(), "folderChooserDialog");
    }
  }

  /**
   * Plain set lookup, for example "3" gives false and "5" gives true. A null id is not in the set,
   * so it gives true.
   */
  public static boolean isWriteable(final String fileSystemEntryId)
  {
    return !READ_ONLY_FILE_ENTRY_IDS.contains(fileSystemEntryId);
  }

  /**
   * Syncs one folder with the token and user id stored in Settings. The action-bar spinner is
   * switched on only when folderSync returns true, and onSyncCompleted switches it off again.
   */
  public void requestSync(final String folderId)
  {
    if(syncService.folderSync(settings.authToken(), settings.userId(), folderId, new SyncService.SyncResultListener()
    {
      @Override
      public void onSyncError(final Exception e)
      {
        // Posting through runOnUiThread lets the toast be shown even when the error is reported
        // from a thread other than the UI thread.
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
          }
        });
      }

      @Override
      public void onSyncCompleted()
      {
        activity.setSupportProgressBarIndeterminateVisibility(false);
      }

      @Override
      public void onSyncSuccess()
      {
        // do nothing
      }
    }))
    {
      activity.setSupportProgressBarIndeterminateVisibility(true);
    }
  }
}
