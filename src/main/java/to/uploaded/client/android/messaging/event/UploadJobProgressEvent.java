/*
 * Immutable snapshot of one upload job's transfer position: the job, the bytes sent so far and the
 * total, both as longs.
 */
package to.uploaded.client.android.messaging.event;

import to.uploaded.client.android.model.UploadJob;

public class UploadJobProgressEvent {
    private final UploadJob uploadJob;
    /**
     * Nothing ties the two counts together, so a consumer computing a percentage, say 512 of 2048
     * bytes giving 25, must guard against a zero total.
     */
    private final long bytesTransferred;
    private final long totalByteCount;

    public UploadJobProgressEvent(final UploadJob uploadJob, final long bytesTransferred, final long totalByteCount) {
        this.uploadJob = uploadJob;
        this.bytesTransferred = bytesTransferred;
        this.totalByteCount = totalByteCount;
    }

    public UploadJob uploadJob() {
        return uploadJob;
    }

    public long bytesTransferred() {
        return bytesTransferred;
    }

    public long totalByteCount() {
        return totalByteCount;
    }
}
