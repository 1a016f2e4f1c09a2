/*
 * Declares the operations a client of the file-hosting API offers, such as login, folder and file
 * management, listing, download and upload. Every call except login takes an access token as its
 * first argument. Downloads take two steps: downloadInfo, then downloadStart with the key and
 * cookies it returns. Uploads take getUploadServer, then uploadFileAsync against the server URL it
 * returns.
 */
package to.uploaded.client.android.api;

import java.util.List;

import to.uploaded.client.android.api.http.ByteCountingMultipartRequestEntity;
import to.uploaded.client.android.api.impl.response.CreateFolderResponse;
import to.uploaded.client.android.api.impl.response.DownloadInfoResponse;
import to.uploaded.client.android.api.impl.response.DownloadStartResponse;
import to.uploaded.client.android.api.impl.response.FileListResponse;
import to.uploaded.client.android.api.impl.response.LoginResponse;
import to.uploaded.client.android.api.impl.response.RenameResponse;
import to.uploaded.client.android.api.impl.response.UploadServerResponse;
import to.uploaded.client.android.api.impl.response.UserInfoResponse;
import to.uploaded.client.android.api.impl.response.v4.RevisionFullResponse;
import to.uploaded.client.android.api.impl.response.v4.RevisionVersionResponse;

public interface IAPIClient {

  /**
   * The key and cookies returned by downloadInfo are passed back here to start the download.
   */
  DownloadStartResponse downloadStart(String accessToken, String key, List<DownloadInfoResponse.Cookie> cookies);

  void deleteFolder(String accessToken, String id);

  /**
   * Deprecated listing calls that return revision-based responses; the delta variant takes the
   * version to compare against.
   */
  @Deprecated
  RevisionVersionResponse directoryListingDelta(String accessToken,
      Long version);

  @Deprecated
  RevisionFullResponse directoryListingV4(String accessToken);

  void deleteFile(String accessToken, String id);

  void moveFolder(String accessToken, String id, String destinationFolderId);

  void moveFile(String accessToken, String id, String destinationFolderId);

  RenameResponse renameFolder(String accessToken, String id, String name);

  CreateFolderResponse createFolder(String accessToken, String parentFolderId,
      String name);

  RenameResponse renameFile(String accessToken, String id, String filename);

  FileListResponse fileListing(String accessToken, String parentFolderId);

  DownloadInfoResponse downloadInfo(String accessToken, String id);

  /**
   * Reports progress through the listener as the request body's bytes are counted, and may throw
   * any checked exception.
   */
  boolean uploadFileAsync(String accessToken, String uploadServerUrl, String filepath,
      String destinationFolderId, ByteCountingMultipartRequestEntity.UploadProgressListener uploadProgressListener)
      throws Exception;

  UploadServerResponse getUploadServer(String accessToken);

  UserInfoResponse getUserInfo(String accessToken);

  LoginResponse login(String username, String password);

}
