/*
 * Downloads one file inside a progress dialog. It first fetches the download info, optionally
 * waits out a server-given waiting time with a countdown, requests the start of the download, then
 * streams the file into local storage and offers to open it. Each step starts the next one from
 * its success callback, and an error at any API step shows a toast and dismisses the dialog. Only
 * one task (API call, countdown or HTTP download) is tracked at a time, and dismissing the dialog
 * cancels it.
 */
package to.uploaded.client.android.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.File;

import to.uploaded.client.android.R;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.impl.response.DownloadInfoResponse;
import to.uploaded.client.android.api.impl.response.DownloadStartResponse;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.service.DataStorageService;
import to.uploaded.client.android.task.APIAsyncTask;
import to.uploaded.client.android.task.CancleableCountDownTask;
import to.uploaded.client.android.task.HttpDownloadTask;
import to.uploaded.client.android.util.IntentUtil;

public class DownloadDialog
    extends FileTransferProgressDialog
    implements DialogInterface.OnDismissListener
{
  private static final String TAG = DownloadDialog.class.getCanonicalName();

  @Inject
  private IAPIClient apiClient;

  @Inject
  private Settings settings;

  @Inject
  private DataStorageService dataStorageService;

  private String authToken;

  /**
   * These three task fields are cleared together by cancelCurrentTask, so after each step at most
   * one of them is non-null.
   */
  private APIAsyncTask<?> currentApiTask;

  private CancleableCountDownTask countDownTask;

  private HttpDownloadTask currentDownloadTask;

  @SuppressWarnings("deprecation")
  @Inject
  public DownloadDialog(final Context context)
  {
    super(context);
    setTitle(R.string.dlg_download_title);
    // Listening to its own dismissal means every way of closing (a button, an error, or opening
    // the file) cancels whatever task is still running.
    setOnDismissListener(this);
  }

  public void downloadFile(final String authToken, final String fileId)
  {
    this.authToken = authToken;
    // show() must run first, because the dialog's buttons exist only after onCreate, which show()
    // triggers, and stateFetchingInfo changes a button.
    show();
    stateFetchingInfo();

    executeTask(new APIAsyncTask<DownloadInfoResponse>()
    {
      @Override
      protected DownloadInfoResponse callAPI()
      {
        return apiClient.downloadInfo(authToken, fileId);
      }

      @Override
      protected void onSuccess(final DownloadInfoResponse downloadInfoResponse)
      {
        // A null, zero or negative access value skips the wait and requests the download start
        // right away.
        if(downloadInfoResponse.getAccess() != null && downloadInfoResponse.getAccess() > 0)
        {
          onDownloadInfoResponseWithWaitingTimeReceived(fileId, downloadInfoResponse);
        }
        else
        {
          onDownloadInfoResponseReceived(fileId, downloadInfoResponse);
        }
      }

      @Override
      protected void onException(final Exception exception)
      {
        handleException(exception);
      }
    });
  }

  private void onDownloadInfoResponseWithWaitingTimeReceived(final String fileId,
      final DownloadInfoResponse downloadInfoResponse)
  {
    // Clears the finished info task so that the countdown becomes the only tracked task.
    cancelCurrentTask();

    // wait two seconds longer than the announced waiting time
    final int seconds = downloadInfoResponse.getAccess().intValue() + 2;
    stateWaiting(seconds);

    // The duration is given in milliseconds with one tick per second. For example, access 30 gives
    // 32 seconds, which is a 32000 ms countdown.
    countDownTask = new CancleableCountDownTask(seconds * 1000, 1000)
    {
      @Override
      public void onTick(final long millisUntilFinished)
      {
        // Integer division truncates, so 31500 ms left is shown as 31.
        setMessage(String.format(getContext().getString(R.string.dlg_download_message_waiting_time),
            (millisUntilFinished / 1000)));
      }

      @Override
      protected void onCountDownFinished()
      {
        onDownloadInfoResponseReceived(fileId, downloadInfoResponse);
      }

      @Override
      protected void onCountDownCanceled()
      {
        // do nothing
      }
    };
    countDownTask.start();
  }

  private void onDownloadInfoResponseReceived(final String fileId, final DownloadInfoResponse downloadInfoResponse)
  {
    executeTask(new APIAsyncTask<DownloadStartResponse>()
    {

      @Override
      protected DownloadStartResponse callAPI()
      {
        return apiClient.downloadStart(authToken, downloadInfoResponse.getKey(), downloadInfoResponse.getCookie());
      }

      @Override
      protected void onSuccess(final DownloadStartResponse result)
      {
        onDownloadStartResponseReceived(fileId, downloadInfoResponse, result);
      }

      @Override
      protected void onException(final Exception exception)
      {
        handleException(exception);
      }
    });
  }

  private void onDownloadStartResponseReceived(final String fileId, final DownloadInfoResponse downloadInfoResponse,
      final DownloadStartResponse downloadStartResponse)
  {
    // The total size is set before stateDownloading because that state resets the bytes to zero,
    // and the progress text is built from the total.
    setTotalFileSize(downloadInfoResponse.getInfo().getSize());
    stateDownloading(downloadInfoResponse.getInfo().getName());

    // The local target file is named after the server's file name in lower case.
    final File targetFile =
        dataStorageService.fileForDownload(downloadInfoResponse.getInfo().getName().toLowerCase());

    executeTask(new HttpDownloadTask(downloadStartResponse.getLink(), downloadInfoResponse.getInfo().getSize(),
        targetFile, settings.phpSessionId(), settings.loginSessionId())
    {
      @Override
      protected void onProgressUpdate(final Long... values)
      {
        setBytesTransferred(values[0]);
      }

      @Override
      protected void onPostExecute(final File downloadedFile)
      {
        // A null result marks a failed download. dismiss also runs onDismiss, which cancels the
        // task fields.
        if(downloadedFile == null)
        {
          Toast.makeText(getContext(), getContext().getString(R.string.err_download_error), Toast.LENGTH_LONG).show();
          dismiss();
        }
        else
        {
          // The downloaded file is registered under its file id before the open button is enabled.
          dataStorageService.registerFile(fileId, downloadedFile);

          setFileReadyToOpen(true, new View.OnClickListener()
          {
            @Override
            public void onClick(final View v)
            {
              // Dismissing first closes the dialog and clears its tasks before the file is handed
              // to another app.
              dismiss();
              IntentUtil.openFile(getContext(), downloadedFile);
            }
          });
        }
      };
    });
  }

  @Override
  public void onDismiss(final DialogInterface dialog)
  {
    cancelCurrentTask();
  }

  /**
   * Both overloads cancel whatever is running before storing the new task, so only the newest step
   * is tracked.
   */
  private void executeTask(final APIAsyncTask<?> asyncTask)
  {
    cancelCurrentTask();
    currentApiTask = asyncTask;
    currentApiTask.execute();
  }

  private void executeTask(final HttpDownloadTask downloadTask)
  {
    cancelCurrentTask();
    currentDownloadTask = downloadTask;
    currentDownloadTask.start();
  }

  /**
   * Each task is stopped and its field nulled, so a repeated call does nothing more.
   */
  private void cancelCurrentTask()
  {
    if(currentApiTask != null)
    {
      currentApiTask.cancel(true);
      currentApiTask = null;
    }

    if(countDownTask != null)
    {
      countDownTask.stopCountDown();
      countDownTask = null;
    }

    if(currentDownloadTask != null)
    {
      currentDownloadTask.cancel();
      currentDownloadTask = null;
    }
  }

  // UI states

  private void stateFetchingInfo()
  {
    setTitle(R.string.dlg_download_title);
    setFileReadyToOpen(false);
    setIndeterminate(true);
    setMessage(getContext().getString(R.string.dlg_download_message_fetching_info));
  }

  private void stateWaiting(final int waitingTime)
  {
    setTitle(R.string.dlg_download_waiting_title);
    // Resets the transferred bytes so that a later switch to the downloading state does not show
    // stale progress.
    setBytesTransferred(0);
    setIndeterminate(true);
    setMessage(String.format(getContext().getString(R.string.dlg_download_message_waiting_time), waitingTime));
  }

  private void stateDownloading(final String filename)
  {
    setTitle(R.string.dlg_download_title);
    setIndeterminate(false);
    setBytesTransferred(0);
    setMessage(String.format(getContext().getString(R.string.dlg_download_message_download_in_progress), filename));
  }

  private void handleException(final Exception e)
  {
    // String.valueOf turns a null exception message into the text "null" before it reaches Log.e.
    Log.e(TAG, String.valueOf(e.getMessage()));

    Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
    dismiss();
  }
}
