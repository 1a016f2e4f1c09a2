package to.uploaded.client.android.api.impl.response.v4;

import to.uploaded.client.android.api.impl.response.FileListResponse;

/**
 * All folders and files of the account at the given revision.
 */
public class RevisionFullResponse extends FileListResponse {
    private Long revision;

    public Long getRevision() {
        return revision;
    }
}
