package unnamed;

/**
 * One video of the device's media store, as FolderScanner reads it.
 */
public class VideoFile {
    private final String id;
    private final String path;
    private final String title;
    private final long size;
    private final String folderName;

    public VideoFile(String id, String path, String title, long size, String folderName) {
        this.id = id;
        this.path = path;
        this.title = title;
        this.size = size;
        this.folderName = folderName;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public long getSize() {
        return size;
    }

    /** The name of the folder the video lies in. */
    public String getFolder() {
        return folderName;
    }

    public String getFolderName() {
        return folderName;
    }
}
