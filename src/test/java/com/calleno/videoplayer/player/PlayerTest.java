/*
 * Robolectric tests that drive the home screen, a folder's video list, the full player and the
 * floating popup service through clicks, and check the playback positions the video store keeps
 * for each path. setUp resets static state shared between screens and puts three videos into a
 * Movies folder before each test. play polls a player until it is ready and past a given position,
 * and its result is read as the moment of a save or pause. The popup service keeps its player and
 * view in private fields, so popUpPlayer and popUpView read them by field name; forget zeroes the
 * stored position between popup runs so an assertion can only pass on a fresh save.
 */
package com.calleno.videoplayer.player;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.calleno.videoplayer.player.activity.HDMXPlayerMainActivity;
import com.calleno.videoplayer.player.activity.HDMXPlayerPlayer;
import com.calleno.videoplayer.player.activity.HDMXPlayerVideoList;
import com.calleno.videoplayer.player.classes.HDMXPlayerFloatingService;
import com.calleno.videoplayer.player.classes.HDMXPlayerMyAppClass;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import unnamed.VideoItem;
import unnamed.VideoScanner;

import static com.calleno.videoplayer.player.activity.SplashScreen.formatDuration;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Used to call onPause and onResume on chosen activities, so a save on pause and a refresh on
     * resume happen at a known point in the test.
     */
    private final Instrumentation instr = InstrumentationRegistry.getInstrumentation();
    /**
     * The test's handle on the saved videos: tests seed a position with insertVideo and read back
     * what the app saved with getVideos and getLastPosition.
     */
    private final VideoScanner store = new VideoScanner(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // Static fields outlive one test in the same JVM, so they are reset here to keep one
        // test's counter and playing list from reaching the next.
        HDMXPlayerMyAppClass.adCounter = 0;
        HDMXPlayerPlayer.playingList = null;
        // Movies is the only folder filled, so row 0 of the home list is that folder in each test.
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            DeviceHost.putVideo("Movies", name);
        }
    }

    /** A video from a folder's list plays from its saved position; the home card then shows and reopens it. */
    @Test
    public void folderVideoResumesAndFillsContinueCard() {
        HDMXPlayerMainActivity home = Phone.start();
        tap(home.findViewById(R.id.rv_main), 0);
        HDMXPlayerVideoList list = (HDMXPlayerVideoList) Phone.next(home, 1000);
        // Because of the banner at index 1, adapter positions and videoItems indices match, so
        // tapping position 2 opens exactly the item whose path is read next.
        assertEquals(2, list.videoItems.get(1).getViewType()); // a banner row before the tapped video
        String path = list.videoItems.get(2).getPath();
        // Seeds a saved position of 1500 ms; the third value is the column
        // saveInsertsThenUpdatesOneRow shows to hold a percentage of the length.
        store.insertVideo(path, 1500, 50);
        tap(list.findViewById(R.id.rv_videoList), 2);
        HDMXPlayerPlayer player = (HDMXPlayerPlayer) Phone.next(list, 1000);
        // The window the player starts on, looked up in its own path list, must be the tapped
        // video.
        assertEquals(path, player.videoPaths.get(player.exoPlayer.getCurrentWindowIndex()));
        // play waits only for readiness and a position of 0, so reaching at least 1500 shows
        // playback started from the seeded position rather than from the start.
        assertTrue(play(player.exoPlayer, 0) >= 1500);

        // Back first, then pause: the row is read only after onPause, where the assertions below
        // expect the position to be saved.
        player.onBackPressed();
        instr.callActivityOnPause(player);
        // Index 0 is the seeded row, since no test step has added another.
        long played = store.getVideos().get(0).getLastPosition();
        // Resuming the home screen is what fills the continue card with the last video.
        instr.callActivityOnResume(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_player).getVisibility());
        // The card title is the file name without folder or extension: ".../Movies/b.mp4" gives
        // "b".
        assertEquals(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')), text(home, R.id.tv_videoTitle_main));
        // The card shows "saved position/length", both formatted by SplashScreen.formatDuration.
        assertEquals(formatDuration(played) + "/" + formatDuration(player.exoPlayer.getDuration()), text(home, R.id.tv_duration_main));

        home.findViewById(R.id.rl_player).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The card starts the player with no extras, so the reopened player must find its video
        // and position without being told.
        assertNull(intent.getExtras());
        HDMXPlayerPlayer again = (HDMXPlayerPlayer) Phone.open(intent);
        // Opened from the card, the player holds a one-item list with only the last video.
        assertEquals(List.of(path), again.videoPaths);
        assertTrue(again.exoPlayer.getCurrentPosition() >= played);
    }

    /** The popup asks for the overlay right, plays on from the player's position, and saves where it stops. */
    @Test
    public void popupPlaysOnAndSavesItsPosition() {
        HDMXPlayerMainActivity home = Phone.start();
        tap(home.findViewById(R.id.rv_main), 0);
        HDMXPlayerVideoList list = (HDMXPlayerVideoList) Phone.next(home, 1000);
        // Adapter row 3 is the third video, since the banner takes row 1; the popup later reports
        // this video as index 2.
        String path = list.videoItems.get(3).getPath();
        store.insertVideo(path, 1000, 33);
        tap(list.findViewById(R.id.rv_videoList), 3);
        HDMXPlayerPlayer player = (HDMXPlayerPlayer) Phone.next(list, 1000);

        // Without the overlay right, the popup button must open the overlay settings screen, start
        // no service and keep the player open.
        ShadowSettings.setCanDrawOverlays(false);
        player.findViewById(R.id.btn_player_popup).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(player).getNextStartedActivity().getAction());
        assertNull(shadowOf(player).getNextStartedService());
        assertFalse(player.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // Plays to at least 1000 ms so the position handed to the popup is not 0.
        long at = play(player.exoPlayer, 1000);
        player.findViewById(R.id.btn_player_popup).performClick();
        Intent popUp = shadowOf(player).getNextStartedService();
        assertEquals(path, popUp.getStringExtra("video_url"));
        // The extra named video_duration carries the current position; it is compared within 100
        // ms, as playback may move on between reading and clicking.
        assertEquals(at, popUp.getLongExtra("video_duration", -1), 100);
        // Adapter row 3 less the one banner row above it gives index 2 in the player's video list.
        assertEquals(2, popUp.getIntExtra("v_position", -1));
        assertTrue(player.isFinishing());
        // Pausing the finishing player lets its own save happen now, before forget clears it, so
        // it cannot be mistaken for the popup's save.
        instr.callActivityOnPause(player);

        // Closed: the popup keeps where it was paused in the video's one row
        forget();
        // The service is started with the exact intent the player sent, so it gets the same path,
        // position and index.
        HDMXPlayerFloatingService service = startPopUp(popUp);
        long closedAt = pause(service);
        // A pause at or after the handed position shows the popup went on from where the player
        // stopped.
        assertTrue(closedAt >= at);
        popUpView(service, R.id.img_close_popUp).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Still one row: the popup's save updated the video's row instead of adding a second one.
        assertEquals(1, store.getVideos().size());
        assertEquals(closedAt, store.getVideos().get(0).getLastPosition());

        // Back to the full player: the same list, at the same video, from where the popup stopped;
        // started again while it runs, the popup releases the player it had
        forget();
        service = startPopUp(popUp);
        // The first player is kept here because popUpPlayer reads the field afresh and, after the
        // second start, returns the new one.
        SimpleExoPlayer first = popUpPlayer(service);
        // A second start command with startId 2 on the running service.
        service.onStartCommand(popUp, 0, 2);
        play(popUpPlayer(service), 0);
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        long backAt = pause(service);
        popUpView(service, R.id.img_backToActivity_popUp).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent back = shadowOf(service).getNextStartedActivity();
        assertEquals("popUp", back.getStringExtra("FROM"));
        // The index sent back lets the full player return to the same video in its list.
        assertEquals(2, back.getIntExtra("video_position_service", -1));
        HDMXPlayerPlayer again = (HDMXPlayerPlayer) Phone.open(back);
        // The reopened player's list is compared with the list the first player was opened with
        // from the folder.
        assertEquals(player.videoPaths, again.videoPaths);
        assertEquals(2, again.exoPlayer.getCurrentWindowIndex());
        assertEquals(backAt, store.getVideos().get(0).getLastPosition());
        assertTrue(again.exoPlayer.getCurrentPosition() >= backAt);
    }

    /** Rule: a save for a path with no row inserts one; the next save updates that same row. */
    @Test
    public void saveInsertsThenUpdatesOneRow() {
        String path = Environment.getExternalStorageDirectory() + "/Movies/a.mp4";
        // Opened as if from search with one path and no list, so the only row this test sees is
        // the one saving creates.
        HDMXPlayerPlayer player = (HDMXPlayerPlayer) Phone.open(new Intent(RuntimeEnvironment.getApplication(), HDMXPlayerPlayer.class)
                .putExtra("FROM", "main_search").putExtra("video_url_search", path));
        play(player.exoPlayer, 0);
        // No row exists for the path yet, so this first save has to insert one.
        player.saveCurrentVideo();
        // Snapshot of the inserted row, taken near the start of playback for the comparisons
        // below.
        VideoItem first = store.getVideos().get(0);
        play(player.exoPlayer, 1500);
        player.saveCurrentVideo();
        List<VideoItem> rows = store.getVideos();
        assertEquals(1, rows.size());
        VideoItem row = rows.get(0);
        // Same id after the second save shows an update of that row, not a delete and insert.
        assertEquals(first.getId(), row.getId());
        assertEquals(path, row.getPath());
        assertTrue(row.getLastPosition() >= 1500);
        // The duration column holds the percentage played, by integer division: 1500 ms of a 3000
        // ms video gives 1500 * 100 / 3000 = 50.
        assertEquals(row.getLastPosition() * 100 / player.exoPlayer.getDuration(), row.getDuration());
        // The first save came near position 0, so its percentage must be lower than after playing
        // to 1500 ms.
        assertTrue(first.getDuration() < row.getDuration());
    }

    /** Waits till the player is ready and at the given position; answers its position. */
    private static long play(SimpleExoPlayer exo, long ms) {
        // At most 60 rounds of 100 ms idle; on timeout it returns whatever position it reached,
        // and the caller's assertion fails instead of the loop hanging.
        for (int i = 0; i < 60 && (exo.getPlaybackState() != Player.STATE_READY || exo.getCurrentPosition() < ms); i++) Phone.idle(100);
        return exo.getCurrentPosition();
    }

    /** Sets the video's stored position back to 0, so that only a new save can fill it. */
    private void forget() {
        // Index 0 relies on the video having exactly one row, as the popup test asserts.
        VideoItem row = store.getVideos().get(0);
        row.setLastPosition(0);
        store.updateVideo(row);
    }

    private static HDMXPlayerFloatingService startPopUp(Intent intent) {
        // create then startCommand with flags 0 and startId 1, as the system would start the
        // service; then waits until its player is ready.
        HDMXPlayerFloatingService service = Robolectric.buildService(HDMXPlayerFloatingService.class, intent).create().startCommand(0, 1).get();
        play(popUpPlayer(service), 0);
        return service;
    }

    /** Pauses the popup with its button; answers where it stopped. */
    private static long pause(HDMXPlayerFloatingService service) {
        popUpView(service, R.id.img_pause_popUp).performClick();
        // Read right after the pause click, so it is the position the popup is expected to save
        // when it closes.
        return popUpPlayer(service).getCurrentPosition();
    }

    private static SimpleExoPlayer popUpPlayer(HDMXPlayerFloatingService service) {
        // Read by name on each call, so after a restart it returns whichever player the service
        // holds now.
        return ReflectionHelpers.getField(service, "exoPlayer");
    }

    private static View popUpView(HDMXPlayerFloatingService service, int id) {
        return ((View) ReflectionHelpers.getField(service, "mFloatingView")).findViewById(id);
    }

    private static void tap(RecyclerView rows, int position) {
        // findViewHolderForAdapterPosition only finds rows that are laid out; a position off
        // screen gives null here.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
