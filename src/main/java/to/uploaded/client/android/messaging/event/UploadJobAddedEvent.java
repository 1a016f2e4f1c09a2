/*
 * Immutable event wrapping a single upload job reference, stored as passed and returned by
 * uploadJob.
 */
package to.uploaded.client.android.messaging.event;

import to.uploaded.client.android.model.UploadJob;

public class UploadJobAddedEvent {
    private final UploadJob uploadJob;

    public UploadJobAddedEvent(final UploadJob uploadJob) {
        this.uploadJob = uploadJob;
    }

    public UploadJob uploadJob() {
        return uploadJob;
    }
}
