/*
 * Drives the splash activity's storage permission flow under Robolectric. launchWithoutStorage
 * starts the launcher intent with both storage permissions denied. It then, through assertAsked,
 * checks that one request for both was made and keeps that request in asked. answer replies to
 * that very request, so assertAsked must run before every answer. The grant test follows the reply
 * to the app folder, the delayed home start and videos grouped by folder; the denial test checks
 * when the snackbar appears.
 */
package com.calleno.videoplayer.player;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.TextView;

import com.calleno.videoplayer.player.activity.HDMXPlayerMainActivity;
import com.calleno.videoplayer.player.activity.SplashScreen;
import com.calleno.videoplayer.player.classes.HDMXPlayerMyAppClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.VideoFolder;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * Order matters: assertArrayEquals compares position by position, and answer reports one
     * result per entry in this same order.
     */
    static final String[] PERMS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    /**
     * The request intent last taken by assertAsked; answer replies to it, so it is null until a
     * launch or a snackbar click has been checked.
     */
    Intent asked;
    final Application app = RuntimeEnvironment.getApplication();

    SplashScreen launchWithoutStorage() {
        DeviceHost.install();
        shadowOf(app).denyPermissions(PERMS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() carries the activity through create, start and resume, so its permission request
        // has already been started when assertAsked looks.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        assertAsked(splash);
        return splash;
    }

    void assertAsked(SplashScreen splash) {
        // getNextStartedActivity takes the intent off the recorded queue, so a later call sees
        // only starts made after this one.
        asked = shadowOf(splash).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        assertArrayEquals(PERMS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
    }

    /** The user's answer to the permission dialog, as the system hands it back. */
    void answer(SplashScreen splash, int result) {
        // Both entries carry the same code, lined up with PERMS: 0 is
        // PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        // Delivered as the result of the recorded request intent, which the Activity hands on to
        // its onRequestPermissionsResult.
        shadowOf(splash).receiveResult(asked, Activity.RESULT_OK, data);
    }

    /** Counts the retrievers released, which Robolectric's retriever does not. */
    @Implements(MediaMetadataRetriever.class)
    public static class CountingRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Only the grant test installs this shadow, and there its three videos are expected to
         * give three releases.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    @Config(shadows = CountingRetriever.class)
    public void grantMakesAppFolderGroupsVideosByFolderAndOpensHomeAfter5s() throws Exception {
        DeviceHost.putVideo("Movies", "a.mp4");
        DeviceHost.putVideo("Movies", "b.mp4");
        DeviceHost.putVideo("Camera", "c.mp4");
        SplashScreen splash = launchWithoutStorage();
        // Granted before the reply, so any permission check made while handling it passes.
        shadowOf(app).grantPermissions(PERMS);
        // Taken before the reply, so the 5 s lower bound below is measured from the grant.
        long start = SystemClock.uptimeMillis();
        answer(splash, 0);
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".MyVideoPlayer").isDirectory());

        Intent next = null;
        // Polls in 100 ms steps for up to 9000 ms of uptime; if nothing starts, next stays null
        // and the following assertion fails instead of looping forever.
        while (next == null && SystemClock.uptimeMillis() - start < 9000) {
            Phone.idle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(HDMXPlayerMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SystemClock.uptimeMillis() - start >= 5000); // never before the splash's 5 s wait
        assertTrue(splash.isFinishing());
        Map<String, Integer> folders = new HashMap<>();
        for (VideoFolder folder : HDMXPlayerMyAppClass.videoFolders) {
            folders.put(folder.getFolderName(), folder.getVideoPaths().size());
        }
        assertEquals(Map.of("Movies", 2, "Camera", 1), folders);
        assertEquals(3, CountingRetriever.released);
        Phone.next(Phone.launch(), 6000); // launched again while the app's process lives
        // Three, not six: the relaunch does not add the same videos to HDMXPlayerMyAppClass's
        // lists a second time.
        assertEquals(3, HDMXPlayerMyAppClass.videoPaths.size());
        assertEquals(3, HDMXPlayerMyAppClass.videoDurations.size());
    }

    @Test
    public void denialShowsSnackbarOnlyWithRationaleAndOkAsksAgain() {
        SplashScreen splash = launchWithoutStorage();
        // A denial while no rationale is due must not show the snackbar.
        answer(splash, -1);
        Phone.idle(0);
        assertNull(splash.findViewById(R.id.snackbar_action));

        for (String p : PERMS) {
            // Rationale is now due for both permissions, so the next denial brings up the
            // snackbar.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        answer(splash, -1);
        Phone.idle(0);
        assertEquals(splash.getString(R.string.req_perm),
                ((TextView) splash.findViewById(R.id.snackbar_text)).getText().toString());
        // The snackbar action must send a fresh request for both permissions; assertAsked replaces
        // asked with it.
        splash.findViewById(R.id.snackbar_action).performClick();
        assertAsked(splash);
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".MyVideoPlayer").exists());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
