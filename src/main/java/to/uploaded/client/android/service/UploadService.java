/*
 * Android service that uploads queued files one at a time and reports progress over the Otto bus.
 * An UploadJobAddedEvent puts a job on a concurrent queue. tryStartNextUploadJob then moves the
 * head into currentUploadJob and runs an UploadTask, whose onPostExecute marks the job complete or
 * failed, posts an event and starts the next one. A non-null uploadTask is what marks the service
 * busy. Each step refreshes a single status-bar notification, and other events cancel all jobs or
 * ask for the list of active ones.
 */
package to.uploaded.client.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.service.RoboService;

import to.uploaded.client.android.R;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.http.ByteCountingMultipartRequestEntity;
import to.uploaded.client.android.api.impl.response.UploadServerResponse;
import to.uploaded.client.android.messaging.event.ActiveUploadJobsEvent;
import to.uploaded.client.android.messaging.event.AllUploadJobsCancelledEvent;
import to.uploaded.client.android.messaging.event.CancelAllUploadJobsEvent;
import to.uploaded.client.android.messaging.event.QueryUploadJobsEvent;
import to.uploaded.client.android.messaging.event.UploadJobAddedEvent;
import to.uploaded.client.android.messaging.event.UploadJobCompletedEvent;
import to.uploaded.client.android.messaging.event.UploadJobFailedEvent;
import to.uploaded.client.android.messaging.event.UploadJobProgressEvent;
import to.uploaded.client.android.messaging.event.UploadJobStartedEvent;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.model.UploadJob;
import to.uploaded.client.android.view.activity.upload.UploadOverviewActivity;

public class UploadService extends RoboService {

	/**
	 * One id for every notification posted here, so each update replaces the previous one.
	 */
	private static final int UPLOAD_NOTIFICATION_ID = 123;
	@Inject
	private IAPIClient apiClient;
	@Inject
	private Bus bus;
	/**
	 * Job being uploaded, kept out of the queue; null when idle or after cancellation.
	 */
	private UploadJob currentUploadJob;
	@Inject
	private Settings settings;
	private UploadTask uploadTask;
	private final ConcurrentLinkedQueue<UploadJob> uploadJobs = new ConcurrentLinkedQueue<UploadJob>();

	private static final String TAG = UploadService.class.getCanonicalName();

	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		super.onStartCommand(intent, flags, startId);
		// Sticky, so the system restarts the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registering lets the @Subscribe methods receive events; onDestroy unregisters.
		bus.register(this);
	}

	@Override
	public void onDestroy() {
		bus.unregister(this);
		super.onDestroy();
	}

	// -----------------------------------------------------------------------------------------
	// Binder
	// -----------------------------------------------------------------------------------------

	private Binder binder = new Binder() {
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// -----------------------------------------------------------------------------------------
	// UploadTask
	// -----------------------------------------------------------------------------------------

	private class UploadTask extends AsyncTask<UploadJob, Long, Boolean> {
		/**
		 * Cleared by cancelTask, so a cancelled task neither starts its upload nor changes service
		 * state in onPostExecute.
		 */
		private AtomicBoolean isActive = new AtomicBoolean(true);

		@Override
		protected Boolean doInBackground(UploadJob... uploadJobs) {
			if (!isActive.get()) {
				return false;
			}
			try {
				UploadServerResponse uploadServerResponse = apiClient
						.getUploadServer(settings.authToken());
				// Only the first job is used; tryStartNextUploadJob passes exactly one.
				UploadJob uploadJob = uploadJobs[0];
				// Without an upload host the job counts as failed.
				if (uploadServerResponse == null
						|| uploadServerResponse.getHost() == null)
					return false;

				return apiClient.uploadFileAsync(
						settings.authToken(), uploadServerResponse.getHost(),
						uploadJob.getFilePath(),
						uploadJob.getDestinationFolderId(),
						new ByteCountingMultipartRequestEntity.UploadProgressListener() {

							@Override
							public void onUploadProgress(
									long currentBytesUploaded, long totalBytes) {
								// Called from the upload's thread; publishProgress hands the byte
								// counts to onProgressUpdate on the main thread.
								publishProgress(currentBytesUploaded,
										totalBytes);
							}
						});
			} catch (Exception e) {
				// Any error is logged and the job is reported as failed; String.valueOf turns a
				// null message into "null".
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			if (currentUploadJob != null) {
				final long currentBytes = values[0];
				final long totalBytes = values[1];

				// Float division before scaling: 512 of 2048 bytes gives 0.25, stored as 25
				// percent.
				final float progress = (currentBytes / (float) totalBytes);
				currentUploadJob.setProgress((int) (progress * 100));

				bus.post(new UploadJobProgressEvent(currentUploadJob,
						currentBytes, totalBytes));
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (isActive.get()) {
				// uploadTask must be cleared before tryStartNextUploadJob runs, or that method
				// would see the service as busy and not start the next job.
				uploadTask = null;
				if (result) {
					currentUploadJob.setState(UploadJob.UploadState.Complete);
					bus.post(new UploadJobCompletedEvent(currentUploadJob));
				} else {
					currentUploadJob.setState(UploadJob.UploadState.Failed);
					bus.post(new UploadJobFailedEvent(currentUploadJob));
				}
				currentUploadJob = null;
				tryStartNextUploadJob();
			}
		}

		public void cancelTask() {
			// Drops the current job at once so notifications and queries stop showing it;
			// cancel(true) may interrupt the running upload.
			currentUploadJob = null;
			isActive.set(false);
			cancel(true);
		}
	}

	// -----------------------------------------------------------------------------------------
	// private, public methods
	// -----------------------------------------------------------------------------------------

	private void tryStartNextUploadJob() {
		// Only one upload runs at a time; while busy, this call only refreshes the notification.
		if (uploadTask == null) {
			if (!uploadJobs.isEmpty()) {
				// poll takes the head, so jobs run in the order they were added.
				currentUploadJob = uploadJobs.poll();
				currentUploadJob.setState(UploadJob.UploadState.Running);
				bus.post(new UploadJobStartedEvent(currentUploadJob));
				uploadTask = new UploadTask();
				uploadTask.execute(currentUploadJob);
			}
		}
		updateNotification();
	}

	public void updateNotification() {
		NotificationManager notificationManager = NotificationManager.class
				.cast(getSystemService(NOTIFICATION_SERVICE));

		// With nothing queued and nothing running, the finished notice replaces the progress
		// notification.
		if (uploadJobs.isEmpty() && currentUploadJob == null) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.ic_stat_uploading)
					.setContentTitle(
							getString(R.string.notification_text_uploads_finished));
			notificationManager.notify(UPLOAD_NOTIFICATION_ID,
					mBuilder.getNotification());
		} else {
			// The +1 counts the running job, so two queued plus one running shows 3.
			int numUploads = uploadJobs.size() + 1;
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.ic_stat_uploading)
					.setContentTitle(
							String.format(

									getResources().getQuantityString(
											R.plurals.notification_title_uploading,
											numUploads), numUploads));
			if (currentUploadJob != null) {
				String filename = (new File(currentUploadJob.getFilePath()))
						.getName();

				mBuilder.setContentText(String.format(getResources()
						.getString(R.string.notification_text_uploading),
						filename));
			}

			// Tapping the notification opens UploadOverviewActivity with a back stack;
			// FLAG_UPDATE_CURRENT updates the existing PendingIntent in place.
			TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
			stackBuilder.addNextIntent(new Intent(this,
					UploadOverviewActivity.class));

			PendingIntent resultPendingIntent = stackBuilder
					.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);

			notificationManager.notify(UPLOAD_NOTIFICATION_ID,
					mBuilder.getNotification());
		}
	}

	// -----------------------------------------------------------------------------------------
	// UploadJob Events
	// -----------------------------------------------------------------------------------------

	@Subscribe
	public void uploadJobAdded(final UploadJobAddedEvent event) {
		UploadJob uploadJob = event.uploadJob();
		// A job equal to one already queued is not added twice. The running job is not in the
		// queue, so it can be queued again.
		if (!uploadJobs.contains(uploadJob)) {
			uploadJobs.add(uploadJob);
		}
		tryStartNextUploadJob();
	}

	@Subscribe
	public void cancelAllUploadJobs(CancelAllUploadJobsEvent event) {
		// Pending jobs are dropped, the running task is cancelled and forgotten, and all of this
		// app's notifications are removed instead of showing the finished notice.
		uploadJobs.clear();
		if (uploadTask != null) {
			uploadTask.cancelTask();
			uploadTask = null;
		}

		NotificationManager notificationManager = NotificationManager.class
				.cast(getSystemService(NOTIFICATION_SERVICE));
		notificationManager.cancelAll();

		bus.post(new AllUploadJobsCancelledEvent());
	}

	@Subscribe
	public void queryUploadJobs(QueryUploadJobsEvent event) {
		// Replies with the running job first, then queued jobs in order. toArray copies the queue
		// before the loop, and the list is sent read-only.
		List<UploadJob> activeUploadJobs = new ArrayList<UploadJob>();
		if (currentUploadJob != null) {
			activeUploadJobs.add(currentUploadJob);
		}
		if (!uploadJobs.isEmpty()) {
			for (UploadJob uploadJob : uploadJobs.toArray(new UploadJob[] {})) {
				activeUploadJobs.add(uploadJob);
			}
		}

		bus.post(new ActiveUploadJobsEvent(Collections
				.unmodifiableList(activeUploadJobs)));
	}
}
