/*
 * Holds one listing of file-system entries, split into a folder list and a files list, each with
 * its own accessor pair, plus the inherited APIResponse error slot.
 */
package to.uploaded.client.android.api.impl.response;

import java.util.List;

import to.uploaded.client.android.api.impl.dto.v4.FileSystemEntry;
import to.uploaded.client.android.api.impl.response.base.APIResponse;

public class FileListResponse extends APIResponse {
    /**
     * Both lists stay null until their setters run, and neither setter touches the other list.
     */
    private List<FileSystemEntry> folder;
    private List<FileSystemEntry> files;

    public List<FileSystemEntry> getFolder() {
        return folder;
    }

    public void setFolder(List<FileSystemEntry> folder) {
        this.folder = folder;
    }


    public List<FileSystemEntry> getFiles() {
        return files;
    }

    public void setFiles(List<FileSystemEntry> files) {
        this.files = files;
    }
}
