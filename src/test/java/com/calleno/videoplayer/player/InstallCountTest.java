/*
 * Checks that launching the app reports its install to a local HTTP server and records this as 1
 * in the "isadd_indownload" preference. When the first launch gets no answer, the flag stays 0 and
 * a later launch tries again.
 */
package com.calleno.videoplayer.player;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallCountTest {

    /** Calls the stand-in server (stubs/server, in the unnamed package, so reached by name). */
    static Object server(String method, Object arg) throws Exception {
        // Picks the parameter type from the argument, int for an Integer and String otherwise, and
        // calls the static method with no instance.
        return Class.forName("InstallCountServer")
                .getMethod(method, arg instanceof Integer ? int.class : String.class).invoke(null, arg);
    }

    /** Launches the app and gives the install flag once the request has had its answer. */
    static int flagAfterLaunch() {
        SharedPreferences prefs = Phone.start().getSharedPreferences("MyVideoPlayer", 0);
        // Polls up to 50 times, about 5 s of main-thread time, and stops as soon as the flag is
        // non-zero.
        for (int i = 0; i < 50 && prefs.getInt("isadd_indownload", 0) == 0; i++) {
            Phone.idle(100);
        }
        return prefs.getInt("isadd_indownload", 0);
    }

    @Test
    public void installIsCountedOnceTheServerAnswersRetryingOnLaterLaunches() throws Exception {
        String pkg = "com.calleno.videoplayer.player";
        int before = (int) server("count", pkg);
        // No server is listening yet, so the flag is still 0 after the full wait.
        assertEquals(0, flagAfterLaunch());
        HttpServer running = (HttpServer) server("start", 8089);
        try {
            assertEquals(1, flagAfterLaunch());
            assertEquals(before + 1, server("count", pkg));
        } finally {
            // Stopped with no delay, even when an assertion fails.
            running.stop(0);
        }
    }
}
