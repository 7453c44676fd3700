package unnamed;

import java.io.Serializable;

/**
 * One row of a video list: a video (view type 1 in the list, 4 in the grid) or an inserted
 * full-width row (types 2 and 3). Also the entry of the watched-video store and of the locked list.
 */
public class VideoItem implements Serializable {
    private long id;
    private String idText;
    private String name;
    private String path;
    private long size;
    private int viewType;
    // Last played position in ms
    private long lastPosition;
    // Percent of the video watched
    private int duration;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The id as text, as the media store gives it. */
    public String getMediaId() {
        return String.valueOf(id);
    }

    /** Keeps the id of the stored locked entry this row was built from. */
    public void setIdText(String idText) {
        this.idText = idText;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getType() {
        return viewType;
    }

    public void setType(int type) {
        this.viewType = type;
    }

    public long getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
