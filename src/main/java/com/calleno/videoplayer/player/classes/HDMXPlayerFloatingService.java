/*
 * Plays a video in a small draggable overlay window that floats above other apps, using ExoPlayer.
 * onCreate inflates the overlay, adds it through WindowManager and installs the drag-and-tap touch
 * handler. Each start request then reads the URL, start position and return position from the
 * intent, finds the child views, and builds a new player. The play, pause and seek controls act on
 * the shared exoPlayer field, which releasePlayer nulls. Closing or expanding first stores the
 * playback position through VideoScanner, then stops the service; onDestroy removes the overlay
 * and releases the player.
 */
package com.calleno.videoplayer.player.classes;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.calleno.videoplayer.player.R;
import com.calleno.videoplayer.player.activity.HDMXPlayerPlayer;

import java.io.File;
import java.util.Calendar;

import unnamed.AppPrefs;
import unnamed.AppUtils;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.util.Util;
import unnamed.VideoItem;
import unnamed.VideoScanner;

public class HDMXPlayerFloatingService extends Service
{
    /**
     * Root of the overlay, inflated once in onCreate and added to the WindowManager; every child
     * view lookup in onStartCommand goes through it.
     */
    private View mFloatingView;
    private FrameLayout fl_floating_frame;
    private ImageView img_backToActivity, img_screenSize, img_pause,img_play,img_close;
    /**
     * Starts false, so a tap toggles only the control panel and leaves the volume row alone unless
     * this is set.
     */
    private boolean checkBoolForVolume = false;
    private LinearLayout ll_volume_seek;
    private PlayerView exoPlayerView;
    private RelativeLayout rl_controlView,rootContainer;
    private SeekBar seek;
    private SeekBar seekVolume;
    private TextView tv_fileName;
    private AppPrefs appPrefs;

    /**
     * Filled from the "video_duration" extra but used as the start position in milliseconds passed
     * to seekTo.
     */
    private long popUpVideoDuration;
    /**
     * Source path or URL of the video; it also gives the displayed file name and is the key
     * matched against stored videos when saving.
     */
    private String playedUrl;
    /**
     * Last saved progress as a whole percentage, from calculatePosition.
     */
    private int finalProgress;
    private SimpleExoPlayer exoPlayer;
    /**
     * Filled from the "v_position" extra and handed back as-is under "video_position_service" when
     * returning to the player activity.
     */
    private int playerCurrentPos;
    private TrackSelector trackSelectorExo;
    private DataSource.Factory mediaDataSourceFactory;
    private VideoScanner videoScanner;

    // ****** on Touch Variable
    private int widthOfView;
    private WindowManager windowManager;
    /**
     * Shared by onCreate and the drag handler; changing x or y and calling updateViewLayout moves
     * the overlay.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Set on ACTION_DOWN and compared on ACTION_UP to tell a tap from a drag.
     */
    private long touchOnViewStartTime;
    // ********* On Touch Variable

    //Audio Manager obj
    private AudioManager audioManager;
    /**
     * Music-stream volume index read when the volume seek bar is set up.
     */
    private int currentVolume;

    public HDMXPlayerFloatingService() { }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        try
        {
            // Must run first, because appPrefs is used two lines below and audioManager is needed
            // later in setupSeekBarVolume.
            setupObjects();
            getDisplaySize();
            // Marks the popup as open in preferences; onDestroy clears the flag.
            appPrefs.setPopUpActive(true);
            // Inflated with no parent, because the WindowManager supplies the window that holds
            // the view.
            mFloatingView = LayoutInflater.from(this).inflate(R.layout.floating_service_layout, null);

            // Android O and later accept only TYPE_APPLICATION_OVERLAY for app overlay windows,
            // while older versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE lets key input go on to the
            // app behind.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            }
            else
                {
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                }
            // With top-left gravity, x and y are pixel offsets from the screen's top-left corner,
            // so the window starts at the left edge, 100 px down.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = 0;
            layoutParams.y = 100;

            // initialize window manager
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // If no WindowManager is returned, the view is never attached, but onStartCommand
            // still wires up its children.
            if (windowManager != null)
            {
                windowManager.addView(mFloatingView, layoutParams);
            }

            // *************************   On Touch view Code
            mFloatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
                // Anchors for one gesture: the window position and the finger's raw screen point
                // captured on ACTION_DOWN.
                private float offsetX;
                private float offsetY;
                private int originalXPos;
                private int originalYPos;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // Returning true on DOWN is needed to receive the MOVE and UP events
                            // that follow.
                            touchOnViewStartTime = Calendar.getInstance().getTimeInMillis();
                            originalXPos = layoutParams.x;
                            originalYPos = layoutParams.y;
                            offsetX = event.getRawX();
                            offsetY = event.getRawY();
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // The window moves by the finger's total travel since DOWN. For
                            // example, DOWN at raw (300, 500) with the window at (0, 100), then
                            // MOVE to (350, 620), puts the window at (50, 220).
                            layoutParams.x = originalXPos + (int) (event.getRawX() - offsetX);
                            layoutParams.y = originalYPos + (int) (event.getRawY() - offsetY);
                            windowManager.updateViewLayout(mFloatingView, layoutParams);
                            return true;

                        case MotionEvent.ACTION_UP:

                            float xDiff =  event.getRawX() - offsetX;
                            float yDiff =  event.getRawY() - offsetY;

                            long currentTime = Calendar.getInstance().getTimeInMillis();
                            // A short touch counts as a click and toggles the controls.
                            if( (currentTime - touchOnViewStartTime) < 150)
                            {

                                // The panel flips between VISIBLE and GONE, and the volume row
                                // follows it only when checkBoolForVolume is set.
                                if (isControlViewVisible())
                                {
                                    rl_controlView.setVisibility(View.GONE);
                                    if (checkBoolForVolume)
                                        ll_volume_seek.setVisibility(View.GONE);
                                }
                                else
                                {
                                    rl_controlView.setVisibility(View.VISIBLE);
                                    if (checkBoolForVolume)
                                        ll_volume_seek.setVisibility(View.VISIBLE);
                                }
                            }

                            return true;
                    }
                    // Actions not handled above, such as ACTION_CANCEL, are not consumed.
                    return false;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some error occurs 45");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try
        {
            // The flag is cleared before the view is removed and the player released, so it is
            // reset even if one of those later steps throws.
            appPrefs.setPopUpActive(false);
            if (mFloatingView != null)
                windowManager.removeView(mFloatingView);

            // Released after the overlay is removed, so the PlayerView is no longer shown when its
            // player goes away.
            releasePlayer();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some error Occurs 50");
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The listener fills widthOfView after the next layout pass.
        setValueWhenViewReady();

        // Set again on every start, since a new start can arrive while the popup is already open.
        appPrefs.setPopUpActive(true);

        // When the intent or its extras are absent, the URL and positions from the previous start
        // are kept.
        if (intent != null)
        {
            if (intent.getExtras() != null)
            {
                playedUrl = intent.getStringExtra("video_url");
                popUpVideoDuration = intent.getLongExtra("video_duration",0);
                playerCurrentPos = intent.getIntExtra("v_position",0);

            }
        }

        // Child views are looked up on every start; they belong to the single overlay inflated in
        // onCreate.
        fl_floating_frame = mFloatingView.findViewById(R.id.fl_floating);
        exoPlayerView = mFloatingView.findViewById(R.id.exo_popUp_playerView);
        rl_controlView = mFloatingView.findViewById(R.id.rl_control_popUp);
        rootContainer = mFloatingView.findViewById(R.id.root_container);

        img_backToActivity = mFloatingView.findViewById(R.id.img_backToActivity_popUp);
        img_screenSize = mFloatingView.findViewById(R.id.img_screenSize_popUp);
        img_play = mFloatingView.findViewById(R.id.img_play_popUp);
        img_pause = mFloatingView.findViewById(R.id.img_pause_popUp);
        img_close = mFloatingView.findViewById(R.id.img_close_popUp);

        tv_fileName = mFloatingView.findViewById(R.id.tv_floating_name);
        seek = mFloatingView.findViewById(R.id.seek_popUp);
        seekVolume = mFloatingView.findViewById(R.id.seek_volume_popUp);
        ll_volume_seek = mFloatingView.findViewById(R.id.ll_volume_seek);

        // Order matters: setupExoplayer needs tv_fileName and exoPlayerView found above, and
        // controlViewVisibility hides the panel after each start.
        setupSeekBarVolume();
        setupExoplayer();
        setupListeners();
        controlViewVisibility();
        // If the process is killed, the system does not recreate the service until another
        // explicit start.
        return START_NOT_STICKY;
    }


    private void setValueWhenViewReady()
    {
        mFloatingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // Removed before reading the width, so the listener runs exactly once per
                // registration.
                mFloatingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                widthOfView = mFloatingView.getMeasuredWidth();
            }
        });
    }

    private void setupObjects()
    {
        videoScanner = new VideoScanner(getApplicationContext());
        appPrefs = new AppPrefs(getApplicationContext());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
    private void setupSeekBarVolume()
    {
        try
        {
            // fromUser is not checked, so a programmatic setProgress below also sets the stream
            // volume, here to the value just read.
            seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            if (audioManager != null)
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // When the volume is 0, the bar keeps whatever progress it was given by the layout.
            if (currentVolume > 0)
                seekVolume.setProgress(currentVolume);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void controlViewVisibility()
    {
        rl_controlView.setVisibility(View.GONE);
    }

    private void getDisplaySize()
    {
        try
        {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics d = new DisplayMetrics();
            if (wm != null)
             wm.getDefaultDisplay().getMetrics(d);

        } catch (Exception e)
        {
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some Error Occurs 46");
        }
    }

    private void setupListeners()
    {
        // Resumes only when playback is paused, then swaps the play button for the pause button.
        img_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exoPlayer != null)
                {
                    if (!exoPlayer.getPlayWhenReady())
                    {
                        exoPlayer.setPlayWhenReady(true);
                        img_play.setVisibility(View.GONE);
                        img_pause.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        img_screenSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is stored before the activity starts and before stopSelf, so the
                // player is still alive to report it.
                saveCurrentVideo();
                Intent intent = new Intent(getApplicationContext(), HDMXPlayerPlayer.class);
                intent.putExtra("FROM","popUp");
                intent.putExtra("video_position_service",playerCurrentPos);
                // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Triggers onDestroy, which removes the overlay and releases the player.
                stopSelf();
            }
        });

        img_backToActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCurrentVideo();
                Intent intent = new Intent(getApplicationContext(), HDMXPlayerPlayer.class);
                intent.putExtra("FROM","popUp");
                intent.putExtra("video_position_service",playerCurrentPos);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                stopSelf();
            }
        });

        // Mirror of the play handler: it pauses only when play-when-ready is set and swaps the
        // buttons back.
        img_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                    if (exoPlayer != null)
                    {
                        if (exoPlayer.getPlayWhenReady())
                        {
                            exoPlayer.setPlayWhenReady(false);
                            img_play.setVisibility(View.VISIBLE);
                            img_pause.setVisibility(View.GONE);
                        }
                    }
            }
        });

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the position, then closes the popup without opening any activity.
                saveCurrentVideo();
                stopSelf();
            }
        });
    }

    private void saveCurrentVideo()
    {
        VideoItem videoItem = new VideoItem();
        Boolean boolVideoAvailable = false;

        try
        {
            // For example, position 45,500 ms of 182,000 ms gives 45 s / 182 s × 100 = 24.7,
            // stored as 24.
            finalProgress = calculatePosition(exoPlayer.getCurrentPosition(),exoPlayer.getDuration());

            for (VideoItem video : videoScanner.getVideos())
            {
                // A stored path matches when it contains playedUrl as a substring; the first match
                // wins, and its id is reused so the update targets that row.
                if (video.getPath() != null && video.getPath().contains(playedUrl))
                {
                    boolVideoAvailable = true;
                    videoItem.setPath(playedUrl);
                    videoItem.setLastPosition(exoPlayer.getCurrentPosition());
                    videoItem.setId(video.getId());
                    // The duration field receives the progress percentage, not a time.
                    videoItem.setDuration(finalProgress);
                    break;
                }
            }

            if (boolVideoAvailable){
                videoScanner.updateVideo(videoItem);
            }
            else
                videoScanner.insertVideo(playedUrl, exoPlayer.getCurrentPosition(), finalProgress);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some error Occurs 47");
        }
    }

    private void setupExoplayer()
    {
            try
            {
                // new File(null) throws a NullPointerException, so a start without a URL ends in
                // the catch below with no player built.
                tv_fileName.setText(new File(playedUrl).getName());

                // A start while the popup runs builds a new player, so the old one is released first.
                releasePlayer();
                // The adaptive factory lets the selector pick among track variants.
                AdaptiveTrackSelection.Factory videoTrackFactory = new AdaptiveTrackSelection.Factory();
                trackSelectorExo = new DefaultTrackSelector(videoTrackFactory);
                // DefaultDataSourceFactory reads local files, content URIs and HTTP(S) URLs alike;
                // the bandwidth meter feeds the estimates used by adaptive selection.
                mediaDataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), Util.getUserAgent(getApplicationContext(), "SongShakes"), new DefaultBandwidthMeter());
                Uri uri = Uri.parse(playedUrl);
                exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelectorExo).build();
                exoPlayerView.setPlayer(exoPlayer);
                // resetPosition=true starts from the default position, and the seekTo on the next
                // line then moves to the requested start.
                exoPlayer.prepare(buildMediaSource(uri), true, false);
                exoPlayer.seekTo(popUpVideoDuration);
                exoPlayer.setPlayWhenReady(true);
                // Added after prepare; the READY callback sets the seek bar's range and starts its
                // update loop.
                addExoPlayerListener();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                AppUtils.showToast(getApplicationContext(), "some error Occurs 48");
            }
    }

    private void addExoPlayerListener()
    {
        try
        {
            if (exoPlayer != null)
            {
                exoPlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) { }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        // Playback starts automatically, so the play button is hidden once tracks
                        // are known.
                        img_play.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) { }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
                    {
                        switch (playbackState)
                        {
                            // After ENDED, playWhenReady stays set,
                            // so the rewind makes the video start again.
                            case Player.STATE_ENDED:
                                // Rewind to the start of the first window (position unset).
                                if (exoPlayer != null)
                                    exoPlayer.seekTo(0, C.TIME_UNSET);

                                break;

                            case Player.STATE_READY:
                                // Start updating the seek bar once the duration is known.
                                seek.setMax((int) exoPlayer.getDuration());
                                // The first update runs one second later; updatePlayerView then
                                // reschedules itself.
                                seek.postDelayed(updatePlayerView, 1000);
                                break;
                        }
                    }

                    @Override
                    public void onPlayerError(ExoPlaybackException error) {

                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) { }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) { }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

                    @Override
                    public void onSeekProcessed() { }
                });
            }
            // The bar's max is the duration in ms, so progress is already a position in ms. Only
            // user drags seek, which keeps the periodic setProgress from causing seeks.
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (exoPlayer != null)
                            exoPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "some error Occurs 49");
        }
    }

    // Update Player seekbar progress every second
    private Runnable updatePlayerView = new Runnable() {
        @Override
        public void run()
        {
            try
            {
                if (exoPlayer != null)
                {
                    if (seek != null)
                    {
                        if (exoPlayer.getPlayWhenReady())
                        {
                            seek.setProgress((int) exoPlayer.getCurrentPosition());
                        }
                    }

                    // The loop reschedules only while play-when-ready is set; after a pause it
                    // stops until a later STATE_READY report in the listener starts it again.
                    if (exoPlayer.getPlayWhenReady())
                    {
                        seek.postDelayed(updatePlayerView, 1000);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                AppUtils.showToast(getApplicationContext(), "Some Error Occurs 44");
            }
        }
    };

    private void releasePlayer() {
        // Nulling the field makes the null checks in the listeners and runnable skip work once the
        // player is gone.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
            trackSelectorExo = null;
        }
    }

    private boolean isControlViewVisible()
    {
        // True only for VISIBLE; INVISIBLE counts as hidden, the same as GONE.
        return !(rl_controlView.getVisibility() == View.GONE) && rl_controlView.getVisibility() == View.VISIBLE;
    }

    /**
     * A progressive source with default extractors plays a single file or stream in common
     * containers such as MP4 or MKV, using the data source factory built in setupExoplayer.
     */
    private MediaSource buildMediaSource(Uri uri) {

        ProgressiveMediaSource.Factory factory =  new ProgressiveMediaSource.Factory(mediaDataSourceFactory);
        factory.setExtractorsFactory(new DefaultExtractorsFactory());
        return factory.createMediaSource(uri);
    }


    /**
     * Both values are cut to whole seconds before dividing, and the percentage is truncated. For
     * example, 59,999 ms of 120,000 ms gives 59 / 120 = 49%. A total under one second makes the
     * divisor 0: the double division then gives NaN, cast to 0, when the current value is also 0,
     * and Infinity, cast to Integer.MAX_VALUE, otherwise.
     */
    public int calculatePosition(long currentProgress, long totalDuration)
    {
        int currentSeconds = (int) (currentProgress/1000);
        int totalDurationSeconds = (int) (totalDuration/1000);

        double percentSave = ((double) currentSeconds/(double) totalDurationSeconds)*100;

        return (int) percentSave;
    }
}
