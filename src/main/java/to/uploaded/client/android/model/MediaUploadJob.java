/*
 * Upload job that also carries a long media id; the parent constructor assigns the uuid, timestamp
 * and Pending state.
 */
package to.uploaded.client.android.model;

public class MediaUploadJob extends UploadJob {
    /**
     * The inherited equals ignores this field.
     */
    private final long mediaId;

    public MediaUploadJob(final long mediaId, final String fileOwnerId, final String filePath, final String destinationFolderId) {
        super(fileOwnerId, filePath, destinationFolderId);
        this.mediaId = mediaId;
    }

    public long mediaId() {
        return mediaId;
    }
}
