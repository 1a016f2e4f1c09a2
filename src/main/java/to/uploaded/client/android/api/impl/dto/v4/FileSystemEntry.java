package to.uploaded.client.android.api.impl.dto.v4;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A folder or a file as the server lists it. Folders carry title and parent, files carry
 * filename, size, ext, admin, public, pass and the folder they lie in.
 */
public class FileSystemEntry {
    private String id;
    private String type;
    private String title;
    private Date created;
    private String parent;
    private String filename;
    private Long size;
    private String ext;
    private String admin;
    @SerializedName("public")
    private Boolean publicEntry;
    private String pass;
    private String folder;

    public String getId() {
        return id;
    }

    public boolean isFolderType() {
        return "folder".equals(type);
    }

    public String getTitle() {
        return title;
    }

    public Date getCreated() {
        return created;
    }

    public String getParent() {
        return parent;
    }

    public String getFilename() {
        return filename;
    }

    public Long getSize() {
        return size;
    }

    public String getExt() {
        return ext;
    }

    public String getAdmin() {
        return admin;
    }

    public Boolean isPublic() {
        return publicEntry;
    }

    public String getPass() {
        return pass;
    }

    public String getFolder() {
        return folder;
    }
}
