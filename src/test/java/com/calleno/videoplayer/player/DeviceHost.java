package com.calleno.videoplayer.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The host's part of a phone, which Robolectric lacks: Android's media store, a provider for the
 * authority "media" that answers from the video files under the emulated external storage (hidden
 * files aside, as the device's scanner leaves them), and the duration MediaMetadataRetriever reads
 * from each of them. The start command and the tests share it.
 */
public class DeviceHost extends ContentProvider {

    /** Registers the media store; call it before the app starts. */
    public static void install() {
        Robolectric.setupContentProvider(DeviceHost.class, MediaStore.AUTHORITY);
    }

    /** Copies the test clip into a folder of the external storage, as a user would put a video there. */
    public static File putVideo(String folder, String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (InputStream clip = DeviceHost.class.getResourceAsStream("/clip.mp4")) {
            Files.copy(clip, file.toPath());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> videos = new ArrayList<>();
        collectVideos(Environment.getExternalStorageDirectory(), videos);
        // Newest first, as the app asks for
        videos.sort(Comparator.comparing(File::lastModified).reversed().thenComparing(File::getPath));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File video : videos) {
            Long duration = durationMs(video);
            if (duration != null) {
                ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
                        MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = column(video, projection[i], duration);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object column(File video, String name, Long duration) {
        String fileName = video.getName();
        switch (name) {
            case MediaStore.Video.Media._ID:
                return video.getPath().hashCode() & 0x7fffffff;
            case MediaStore.Video.Media.DATA:
                return video.getPath();
            case MediaStore.Video.Media.TITLE:
                return fileName.substring(0, fileName.lastIndexOf('.'));
            case MediaStore.Video.Media.SIZE:
                return video.length();
            case MediaStore.Video.Media.BUCKET_DISPLAY_NAME:
                return video.getParentFile().getName();
            case MediaStore.Video.Media.DATE_TAKEN:
                return video.lastModified();
            case MediaStore.Video.Media.DURATION:
                return duration;
            default:
                return null;
        }
    }

    private static void collectVideos(File dir, List<File> videos) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collectVideos(file, videos);
            } else if (file.getName().matches("(?i).+\\.(mp4|m4v|mov|3gp|mkv|webm|avi)")) {
                videos.add(file);
            }
        }
    }

    /** The duration an MP4 (or QuickTime, 3GP) file gives in its movie header, or null. */
    static Long durationMs(File video) {
        try {
            byte[] data = Files.readAllBytes(video.toPath());
            for (int i = 4; i + 32 < data.length; i++) {
                if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                    boolean wide = data[i + 4] == 1;
                    int at = i + (wide ? 24 : 16);
                    long timescale = readNumber(data, at, 4);
                    long duration = readNumber(data, at + 4, wide ? 8 : 4);
                    return timescale == 0 ? null : duration * 1000 / timescale;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static long readNumber(byte[] data, int at, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[at + i] & 0xff);
        }
        return value;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
