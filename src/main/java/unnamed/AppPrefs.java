/*
 * Keeps the app's small saved state in one private SharedPreferences file, each value under its
 * own key, written with apply() so the new value is seen at once in memory and reaches disk later.
 * The player writes the last video's path and its played and total times here. The locked list is
 * kept as one JSON text holding each entry's id, name, path and type.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's settings and small saved state: the last video played, the locked videos, the memory
 * card's document tree and the video lists' layout.
 */
public class AppPrefs {
    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        // Every instance opens the same file by name, so an AppPrefs made in one screen sees what
        // another wrote.
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public String getCurrentVideoPath() {
        // Gives an empty string when no video was played yet.
        return prefs.getString("current_video_path", "");
    }

    public void setCurrentVideoPath(String path) {
        prefs.edit().putString("current_video_path", path).apply();
    }

    public String getPlayedTime() {
        return prefs.getString("played_time", "");
    }

    public void setPlayedTime(String playedTime) {
        prefs.edit().putString("played_time", playedTime).apply();
    }

    public String getTotalTime() {
        return prefs.getString("total_time", "");
    }

    public void setTotalTime(String totalTime) {
        prefs.edit().putString("total_time", totalTime).apply();
    }

    /** The locked videos, as the screens that lock and unlock them saved the list. */
    public ArrayList<VideoItem> getPrivateVideos() {
        ArrayList<VideoItem> videos = new ArrayList<>();
        try {
            // With no saved list the text is "[]", which gives an empty list. Only the four fields
            // savePrivateVideos writes come back; size, last position and percent stay 0.
            JSONArray array = new JSONArray(prefs.getString("private_videos", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                VideoItem video = new VideoItem();
                video.setId(object.optLong("id"));
                // A key missing from an entry gives a null name or path, and 0 for the id and
                // type.
                video.setName(object.optString("name", null));
                video.setPath(object.optString("path", null));
                video.setType(object.optInt("type"));
                videos.add(video);
            }
        } catch (JSONException e) {
            // On text that does not parse, the entries read before the bad one are still returned.
            e.printStackTrace();
        }
        return videos;
    }

    public void savePrivateVideos(ArrayList<VideoItem> videos) {
        JSONArray array = new JSONArray();
        try {
            for (VideoItem video : videos) {
                array.put(new JSONObject().put("id", video.getId()).put("name", video.getName())
                        .put("path", video.getPath()).put("type", video.getType()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole list replaces what was stored, so the caller passes the full list, not just
        // the changes.
        prefs.edit().putString("private_videos", array.toString()).apply();
    }

    public String getSdCardUri() {
        // Gives null, not an empty string, when no tree was kept.
        return prefs.getString("sd_card_uri", null);
    }

    public void setSdCardUri(String uri) {
        prefs.edit().putString("sd_card_uri", uri).apply();
    }

    /** 0 the list, 1 the grid. */
    public int getViewMode() {
        return prefs.getInt("view_mode", 0);
    }

    public void setViewMode(int viewMode) {
        prefs.edit().putInt("view_mode", viewMode).apply();
    }

    public void setPopUpActive(boolean active) {
        prefs.edit().putBoolean("popup_active", active).apply();
    }
}
