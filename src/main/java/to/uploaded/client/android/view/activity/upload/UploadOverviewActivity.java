/*
 * Screen listing upload jobs and their progress, talking to UploadService only through the Otto
 * bus. onCreate starts the service and wires two buttons: one opens MediaChooserActivity with the
 * destination folder passed on, the other posts a cancel-all event. While resumed, the activity is
 * registered on the bus and posts a query for the active jobs. Job events then feed the adapter,
 * and the cancel-all answer empties it.
 */
package to.uploaded.client.android.view.activity.upload;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import to.uploaded.client.android.R;
import to.uploaded.client.android.messaging.event.ActiveUploadJobsEvent;
import to.uploaded.client.android.messaging.event.AllUploadJobsCancelledEvent;
import to.uploaded.client.android.messaging.event.CancelAllUploadJobsEvent;
import to.uploaded.client.android.messaging.event.QueryUploadJobsEvent;
import to.uploaded.client.android.messaging.event.UploadJobCompletedEvent;
import to.uploaded.client.android.messaging.event.UploadJobFailedEvent;
import to.uploaded.client.android.messaging.event.UploadJobProgressEvent;
import to.uploaded.client.android.messaging.event.UploadJobStartedEvent;
import to.uploaded.client.android.model.UploadJob;
import to.uploaded.client.android.service.UploadService;
import to.uploaded.client.android.view.activity.base.RoboSherlockFragmentActivity;
import to.uploaded.client.android.view.adapter.UploadJobAdapter;

/**
 * Lists the upload jobs of the UploadService and follows their progress on the bus.
 */
@ContentView(R.layout.act_upload_overview)
public class UploadOverviewActivity extends RoboSherlockFragmentActivity {

    /**
     * Extra key shared with MediaChooserActivity, which reads the same key for the destination
     * folder id.
     */
    public static final String INTENT_EXTRA_DESTINATION_FOLDER_ID = "destinationFolderId";

    @InjectView(R.id.upload_list_view)
    private ListView uploadListView;

    @InjectView(R.id.button_add_uploads)
    private Button buttonAddUploads;

    @InjectView(R.id.button_cancel_all)
    private Button buttonCancelAll;

    @Inject
    private UploadJobAdapter uploadJobAdapter;

    @Inject
    private Bus bus;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uploadListView.setAdapter(uploadJobAdapter);
        // The service is started before onResume posts its query; calling startService again on a
        // later onCreate does not create a second instance.
        startService(new Intent(this, UploadService.class));

        buttonAddUploads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(UploadOverviewActivity.this, MediaChooserActivity.class);
                // The folder id from this activity's own intent is copied on, so the chooser
                // starts with the same destination.
                intent.putExtra(INTENT_EXTRA_DESTINATION_FOLDER_ID, getIntent().getStringExtra(INTENT_EXTRA_DESTINATION_FOLDER_ID));
                startActivity(intent);
            }
        });
        buttonCancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The list is emptied only when AllUploadJobsCancelledEvent arrives, not on the
                // click itself.
                bus.post(new CancelAllUploadJobsEvent());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering comes before the query is posted, so an answer to it is not missed.
        bus.register(this);
        bus.post(new QueryUploadJobsEvent());
    }

    @Override
    protected void onPause() {
        // Events sent while the screen is paused are not received; the query in onResume catches
        // up on return.
        bus.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void activeUploadJobs(final ActiveUploadJobsEvent event) {
        // Every job in the answer is added, and the adapter is notified once after the loop rather
        // than once per job.
        for (final UploadJob uploadJob : event.uploadJobs()) {
            uploadJobAdapter.add(uploadJob);
        }
        uploadJobAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void uploadJobStarted(final UploadJobStartedEvent event) {
        showUploadJob(event.uploadJob());
    }

    @Subscribe
    public void uploadJobProgress(final UploadJobProgressEvent event) {
        showUploadJob(event.uploadJob());
    }

    @Subscribe
    public void uploadJobCompleted(final UploadJobCompletedEvent event) {
        showUploadJob(event.uploadJob());
    }

    @Subscribe
    public void uploadJobFailed(final UploadJobFailedEvent event) {
        showUploadJob(event.uploadJob());
    }

    @Subscribe
    public void allUploadJobsCancelled(final AllUploadJobsCancelledEvent event) {
        uploadJobAdapter.clear();
    }

    /**
     * Adds a job not listed yet; the adapter keeps one row per job, whose state it shows.
     */
    private void showUploadJob(final UploadJob uploadJob) {
        // Started, progress, completed and failed events all pass through here, and
        // notifyDataSetChanged makes the list redraw to show the new state.
        uploadJobAdapter.add(uploadJob);
        uploadJobAdapter.notifyDataSetChanged();
    }
}
