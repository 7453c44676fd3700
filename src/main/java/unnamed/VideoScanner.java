package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's store of watched videos: each path with its last position in ms and the percent
 * watched.
 */
public class VideoScanner extends SQLiteOpenHelper {

    public VideoScanner(Context context) {
        super(context, "watched_videos.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, position INTEGER, percent INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Every stored video; name and path both hold the stored path. */
    public ArrayList<VideoItem> getVideos() {
        ArrayList<VideoItem> videos = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("videos", new String[]{"_id", "path", "position", "percent"},
                null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                VideoItem video = new VideoItem();
                video.setId(cursor.getLong(0));
                video.setName(cursor.getString(1));
                video.setPath(cursor.getString(1));
                video.setLastPosition(cursor.getLong(2));
                video.setDuration(cursor.getInt(3));
                videos.add(video);
            }
        } finally {
            cursor.close();
        }
        return videos;
    }

    public void insertVideo(String path, long position, int progress) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("position", position);
        values.put("percent", progress);
        getWritableDatabase().insert("videos", null, values);
    }

    /** Inserts the item under its own id; an id already stored is kept as it is. */
    public void addItem(VideoItem item) {
        ContentValues values = new ContentValues();
        values.put("_id", item.getId());
        values.put("path", item.getPath());
        values.put("position", item.getLastPosition());
        values.put("percent", item.getDuration());
        getWritableDatabase().insertWithOnConflict("videos", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Stores the item's position and percent in the row of its id. */
    public void updateVideo(VideoItem item) {
        ContentValues values = new ContentValues();
        values.put("position", item.getLastPosition());
        values.put("percent", item.getDuration());
        getWritableDatabase().update("videos", values, "_id = ?", new String[]{String.valueOf(item.getId())});
    }
}
