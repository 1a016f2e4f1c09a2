/*
 * Carries the list of per-entry results for a file deletion, next to the error slot inherited from
 * APIResponse.
 */
package to.uploaded.client.android.api.impl.response;

import java.util.List;

import to.uploaded.client.android.api.impl.response.base.APIResponse;

public class DeleteFileResponse extends APIResponse {
    /**
     * Stays null until setFiles is called.
     */
    private List<FileSystemEntryManipulationResult> files;

    public List<FileSystemEntryManipulationResult> getFiles() {
        return files;
    }

    public void setFiles(final List<FileSystemEntryManipulationResult> files) {
        this.files = files;
    }
}
