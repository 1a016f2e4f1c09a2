/*
 * Models one queued upload: who owns the file, its path, the target folder, a random uuid, the
 * creation time, an integer progress and a state from the nested enum. The three-argument
 * constructor fills all of these, and setters then change progress, state, path and date.
 */
package to.uploaded.client.android.model;

import java.util.Date;
import java.util.UUID;

public class UploadJob {
    private String uuid;
    private String fileOwnerId;

    private String filePath;

    private String destinationFolderId;

    private Date creationDate;

    private int progress;

    private UploadState state;

    /**
     * Leaves every field null or zero, including uuid and state.
     */
    public UploadJob() {

    }

    public UploadJob(String fileOwnerId, String filePath, String destinationFolderId) {
        this.uuid = UUID.randomUUID().toString();

        this.fileOwnerId = fileOwnerId;
        this.filePath = filePath;
        this.destinationFolderId = destinationFolderId;

        this.creationDate = new Date();

        this.progress = 0;
        this.state = UploadState.Pending;
    }

    @Override
    public boolean equals(Object o) {
        if (UploadJob.class.isInstance(o)) {
            UploadJob other = UploadJob.class.cast(o);

            // Only path and owner count, and a null field on this side matches anything: a job
            // with path /a and no owner equals any job whose path is /a. A null argument fails
            // isInstance and returns false.
            return (filePath == null || filePath.equals(other.filePath)) && (fileOwnerId == null || fileOwnerId.equals(other.fileOwnerId));
        }

        return false;
    }

    public String getUUID() {
        return this.uuid;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDestinationFolderId() {
        return destinationFolderId;
    }

    public UploadState getState() {
        return state;
    }

    public void setState(UploadState state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public enum UploadState {
        Pending, Running, Failed, Complete
    }
}
