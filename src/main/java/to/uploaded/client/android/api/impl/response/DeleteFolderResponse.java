/*
 * Holds per-entry results for a folder deletion in a field named folder, plus the error slot
 * inherited from APIResponse.
 */
package to.uploaded.client.android.api.impl.response;

import java.util.List;

import to.uploaded.client.android.api.impl.response.base.APIResponse;

public class DeleteFolderResponse extends APIResponse {
    /**
     * Stays null until setFolder is called.
     */
    private List<FileSystemEntryManipulationResult> folder;

    public List<FileSystemEntryManipulationResult> getFolder() {
        return folder;
    }

    public void setFolder(final List<FileSystemEntryManipulationResult> folder) {
        this.folder = folder;
    }
}
