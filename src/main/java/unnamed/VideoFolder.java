package unnamed;

import java.util.ArrayList;

/**
 * A folder of videos found at launch: its bucket name and the paths of its videos.
 */
public class VideoFolder {
    private String folderName;
    private ArrayList<String> videoPaths = new ArrayList<>();

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public ArrayList<String> getVideoPaths() {
        return videoPaths;
    }

    public void setVideoPaths(ArrayList<String> videoPaths) {
        this.videoPaths = videoPaths;
    }
}
