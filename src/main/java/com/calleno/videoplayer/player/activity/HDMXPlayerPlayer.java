package com.calleno.videoplayer.player.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.calleno.videoplayer.player.R;
import com.calleno.videoplayer.player.classes.HDMXPlayerFloatingService;

import java.util.ArrayList;

import unnamed.AppPrefs;
import unnamed.VideoItem;
import unnamed.VideoScanner;

/**
 * Full-screen player. It plays the list its caller hands on, from the tapped video, each video from
 * the position the store of watched videos holds for it; leaving it saves where it stopped.
 */
public class HDMXPlayerPlayer extends AppCompatActivity {

    /** The list last played, kept while the process lives, so the popup player can come back to it. */
    public static ArrayList<String> playingList;

    public ArrayList<String> videoPaths;
    public SimpleExoPlayer exoPlayer;
    public PlayerView playerView;
    public VideoScanner videoScanner;
    public AppPrefs appPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_player);
        videoScanner = new VideoScanner(this);
        appPrefs = new AppPrefs(this);
        int index = readVideos();
        playingList = videoPaths;

        exoPlayer = new SimpleExoPlayer.Builder(this)
                .setTrackSelector(new DefaultTrackSelector(new AdaptiveTrackSelection.Factory())).build();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
        ArrayList<MediaSource> mediaSources = new ArrayList<>();
        for (String path : videoPaths) {
            mediaSources.add(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(path)));
        }
        exoPlayer.setMediaSources(mediaSources, index, savedPosition(videoPaths.get(index)));
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // The next or previous video goes on from where it was left too.
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                    exoPlayer.seekTo(savedPosition(videoPaths.get(exoPlayer.getCurrentWindowIndex())));
                }
            }
        });
        playerView = findViewById(R.id.pv_player);
        playerView.setPlayer(exoPlayer);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);

        findViewById(R.id.btn_player_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPopUp();
            }
        });
    }

    /**
     * Fills videoPaths from the caller's extras and answers the index to start at. The lists of
     * the two list screens still hold their inserted rows (types 2 and 3); the index counts videos
     * alone.
     */
    @SuppressWarnings("unchecked")
    public final int readVideos() {
        Intent intent = getIntent();
        String from = intent.getStringExtra("FROM");
        videoPaths = new ArrayList<>();
        if ("videoList".equals(from) || "private_list".equals(from)) {
            boolean fromList = "videoList".equals(from);
            ArrayList<VideoItem> items = (ArrayList<VideoItem>) intent.getSerializableExtra(fromList ? "video_list" : "video_list_private");
            for (VideoItem item : items) {
                if (item.getType() != 2 && item.getType() != 3) {
                    videoPaths.add(item.getPath());
                }
            }
            return intent.getIntExtra(fromList ? "video_position" : "video_position_private", 0);
        }
        if ("main_search".equals(from)) {
            videoPaths.add(intent.getStringExtra("video_url_search"));
        } else if ("popUp".equals(from) && playingList != null) {
            videoPaths = playingList;
            return intent.getIntExtra("video_position_service", 0);
        } else {
            videoPaths.add(appPrefs.getCurrentVideoPath());
        }
        return 0;
    }

    /** The row the store of watched videos holds for a path, or null. */
    public final VideoItem savedVideo(String path) {
        for (VideoItem video : videoScanner.getVideos()) {
            if (path.equals(video.getPath())) {
                return video;
            }
        }
        return null;
    }

    /** The position in ms the store of watched videos holds for a path, 0 when it holds none. */
    public final long savedPosition(String path) {
        VideoItem video = savedVideo(path);
        return video == null ? 0 : video.getLastPosition();
    }

    /**
     * Keeps the current video for the home screen's card, and its position and percent in the store
     * of watched videos.
     */
    public final void saveCurrentVideo() {
        long position = exoPlayer.getCurrentPosition();
        long total = exoPlayer.getDuration();
        if (total <= 0) {
            return;
        }
        String path = videoPaths.get(exoPlayer.getCurrentWindowIndex());
        int percent = (int) (position * 100 / total);
        appPrefs.setCurrentVideoPath(path);
        appPrefs.setPlayedTime(SplashScreen.formatDuration(position));
        appPrefs.setTotalTime(SplashScreen.formatDuration(total));
        VideoItem video = savedVideo(path);
        if (video == null) {
            videoScanner.insertVideo(path, position, percent);
            return;
        }
        video.setLastPosition(position);
        video.setDuration(percent);
        videoScanner.updateVideo(video);
    }

    /** Hands the video on to the popup player, which needs the right to draw over other apps. */
    public final void openPopUp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        saveCurrentVideo();
        Intent intent = new Intent(this, HDMXPlayerFloatingService.class);
        intent.putExtra("video_url", videoPaths.get(exoPlayer.getCurrentWindowIndex()));
        intent.putExtra("video_duration", exoPlayer.getCurrentPosition());
        intent.putExtra("v_position", exoPlayer.getCurrentWindowIndex());
        startService(intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveCurrentVideo();
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        exoPlayer.release();
    }
}
