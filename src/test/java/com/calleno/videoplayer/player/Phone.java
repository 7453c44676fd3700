package com.calleno.videoplayer.player;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calleno.videoplayer.player.activity.HDMXPlayerMainActivity;
import com.calleno.videoplayer.player.activity.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the start command and the tests what a phone does around the app: it starts the
 * launcher activity, and each activity the app starts, and lets time pass.
 */
public class Phone {

    /** Lets the app's background work finish and its main thread run for the given time. */
    public static void idle(long millis) {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Grants storage access as the user would, and starts the app from its launcher activity. */
    public static SplashScreen launch() {
        DeviceHost.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
    }

    /** Launches the app and opens the home screen the splash screen starts after its wait. */
    public static HDMXPlayerMainActivity start() {
        return (HDMXPlayerMainActivity) next(launch(), 6000);
    }

    /** Starts the activity the given one started within the given time, or null when it started none. */
    public static Activity next(Activity from, long millis) {
        Intent next = null;
        for (long waited = 0; waited <= millis && next == null; waited += 100) {
            idle(100);
            next = shadowOf(from).getNextStartedActivity();
        }
        return next == null ? null : open(next);
    }

    /** Starts an activity from its intent, as the system would, and shows it. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle(0);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
