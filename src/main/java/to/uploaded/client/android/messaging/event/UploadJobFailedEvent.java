/*
 * Immutable event carrying a single upload job, stored as given and exposed through uploadJob.
 */
package to.uploaded.client.android.messaging.event;

import to.uploaded.client.android.model.UploadJob;

public class UploadJobFailedEvent {
    private final UploadJob uploadJob;

    public UploadJobFailedEvent(final UploadJob uploadJob) {
        this.uploadJob = uploadJob;
    }

    public UploadJob uploadJob() {
        return uploadJob;
    }
}
