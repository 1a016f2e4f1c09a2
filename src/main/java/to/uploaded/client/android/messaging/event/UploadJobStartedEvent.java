/*
 * Immutable event wrapping one upload job reference, which the constructor stores unchanged.
 */
package to.uploaded.client.android.messaging.event;

import to.uploaded.client.android.model.UploadJob;

public class UploadJobStartedEvent {
    private final UploadJob uploadJob;

    public UploadJobStartedEvent(final UploadJob uploadJob) {
        this.uploadJob = uploadJob;
    }

    public UploadJob uploadJob() {
        return uploadJob;
    }
}
