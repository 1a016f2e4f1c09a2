/*
 * Immutable event holding one upload job reference, kept exactly as passed to the constructor.
 */
package to.uploaded.client.android.messaging.event;

import to.uploaded.client.android.model.UploadJob;

public class UploadJobCompletedEvent {
    private final UploadJob uploadJob;

    public UploadJobCompletedEvent(final UploadJob uploadJob) {
        this.uploadJob = uploadJob;
    }

    public UploadJob uploadJob() {
        return uploadJob;
    }
}
