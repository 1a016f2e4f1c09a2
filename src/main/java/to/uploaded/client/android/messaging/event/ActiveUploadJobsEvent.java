/*
 * Immutable message carrying a list of upload jobs, which is stored as given rather than copied.
 */
package to.uploaded.client.android.messaging.event;

import java.util.List;

import to.uploaded.client.android.model.UploadJob;

public class ActiveUploadJobsEvent {
    private final List<UploadJob> uploadsJobs;

    public ActiveUploadJobsEvent(final List<UploadJob> uploadsJobs) {
        this.uploadsJobs = uploadsJobs;
    }

    public List<UploadJob> uploadJobs() {
        return uploadsJobs;
    }
}
