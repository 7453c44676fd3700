/*
 * Queries the media store's external videos, newest first by date taken, and appends one VideoFile
 * for each row to the caller's list, which is not cleared first.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Reads the device's videos from the media store.
 */
public class FolderScanner {

    /** Adds one VideoFile per video the media store holds. */
    public void scanVideos(Context context, ArrayList<VideoFile> videos) {
        // The columns are read back by index below, so this order must match the VideoFile
        // constructor's arguments: id, path, title, size, folder.
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                videos.add(new VideoFile(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getString(4)));
            }
        } finally {
            cursor.close();
        }
    }
}
