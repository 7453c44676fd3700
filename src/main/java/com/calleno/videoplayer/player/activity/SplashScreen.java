/*
 * Shows a splash screen with a repeatedly flashing label while it gets storage permission, scans
 * the device's videos and opens the main activity. onCreate creates the shared interstitial ad
 * first, then either starts loading at once or asks for permissions and resumes in
 * onRequestPermissionsResult. VideoLoadTask runs loadVideoList off the main thread, which clears
 * and refills the static videoFolders, videoDurations and videoPaths lists on
 * HDMXPlayerMyAppClass. When it finishes, openMainActivity hands off through showAdThenStart,
 * either at once or after five seconds depending on whether the ad has loaded.
 */
package com.calleno.videoplayer.player.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.calleno.videoplayer.player.R;
import com.calleno.videoplayer.player.classes.HDMXPlayerMyAppClass;

import java.io.File;
import java.util.ArrayList;

import unnamed.AppUtils;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import unnamed.VideoFolder;

public class SplashScreen extends Activity {

    public Handler handler;
    public HDMXPlayerMyAppClass app;
    public int permissionDenyCount;
    public Runnable flashRunnable;
    public RelativeLayout splashLayout;
    /**
     * Holds the outcome of the latest folder-name scan in loadVideoList, kept as a field between
     * rows rather than as a local.
     */
    public Boolean bucketFound = false;


    /**
     * Builds a dot-prefixed directory at the external storage root; mkdir creates only that one
     * level and runs only when the directory is absent.
     */
    public final void createAppFolder() {
        String root = String.valueOf(Environment.getExternalStorageDirectory());
        File newdir = new File(root + "/.MyVideoPlayer");
        if (!newdir.exists()) {
            newdir.mkdir();
        }
    }

    /**
     * Groups the device videos by bucket and collects their durations and paths.
     */
    public void loadVideoList() {

        // All three shared lists are emptied first, so each run rebuilds them from scratch instead
        // of appending to earlier results.
        HDMXPlayerMyAppClass.videoFolders.clear();
        HDMXPlayerMyAppClass.videoDurations.clear();
        HDMXPlayerMyAppClass.videoPaths.clear();
        ContentResolver cr = this.getApplicationContext().getContentResolver();
        Uri uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Column 0 of this projection is DATA, which is why c.getString(0) below returns the same
        // file path as c.getString(data).
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION};
        // Rows arrive newest first, so each folder's paths and the first folder created follow
        // newest-first order.
        String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        Cursor c = cr.query(uri, projection, null, null, sortOrder);
        int data = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        int bucket = c.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        int i = 0;
        while (c.moveToNext()) {
            String path = c.getString(data);
            try {
                String apath = c.getString(0);
                // Duration is read from the file's own metadata rather than the DURATION column; a
                // missing value makes Long.parseLong throw, and the empty catch then skips the row
                // entirely.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(apath);
                String duration_ = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mmr.release();
                String duration = formatDuration(Long.parseLong(duration_));
                int j = 0;

                // Linear scan for an existing folder whose name equals this row's bucket name; on
                // a match j stays at that folder's index.
                while (j < HDMXPlayerMyAppClass.videoFolders.size()) {

                    if (HDMXPlayerMyAppClass.videoFolders.get(j).getFolderName().equals(c.getString(bucket))) {
                        bucketFound = true;
                        break;
                    } else
                        bucketFound = false;
                    j++;
                }
                if (bucketFound) {
                    // The folder's current paths are copied into a new list, the new path is
                    // appended, and the list is stored back on the folder.
                    ArrayList<String> folderPaths = new ArrayList<>();
                    folderPaths.addAll(HDMXPlayerMyAppClass.videoFolders.get(j).getVideoPaths());
                    folderPaths.add(path);
                    HDMXPlayerMyAppClass.videoFolders.get(j).setVideoPaths(folderPaths);
                    // videoDurations gets one formatted duration per accepted row, in cursor order
                    // (newest DATE_TAKEN first).
                    HDMXPlayerMyAppClass.videoDurations.add(duration);

                } else {
                    // No folder matched, so a new one is created holding just this path and
                    // appended to the end of videoFolders.
                    ArrayList<String> folderPaths = new ArrayList<>();
                    folderPaths.add(path);
                    VideoFolder folder = new VideoFolder();
                    folder.setFolderName(c.getString(bucket));
                    folder.setVideoPaths(folderPaths);

                    HDMXPlayerMyAppClass.videoDurations.add(duration);
                    HDMXPlayerMyAppClass.videoFolders.add(folder);
                }
            } catch (Exception ex) {
            }
        }
        c.close();

        // videoPaths is filled only after grouping, folder by folder, so its order follows
        // folders rather than the cursor.
        for (i = 0; i < HDMXPlayerMyAppClass.videoFolders.size(); i++) {
            HDMXPlayerMyAppClass.videoPaths.addAll(HDMXPlayerMyAppClass.videoFolders.get(i).getVideoPaths());
        }

    }

    /**
     * Checks only READ_EXTERNAL_STORAGE, which decides whether onCreate can start loading without
     * asking.
     */
    public final boolean hasReadPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Asks for both permissions under request code 100, but only when WRITE is not yet granted;
     * the array order fixes grantResults indices 0 (write) and 1 (read) in
     * onRequestPermissionsResult.
     */
    public final void requestStoragePermissions() {
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 100);
        }
    }

    public void openMainActivity() {
        // With the ad ready, showAdThenStart is called straight away; otherwise it is called after
        // 5000 ms and this activity then finishes itself.
        if (HDMXPlayerMyAppClass.interstitialAd.isAdLoaded()) {
            HDMXPlayerMyAppClass.showAdThenStart(this, new Intent(SplashScreen.this, HDMXPlayerMainActivity.class));

        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent newIntent = new Intent(SplashScreen.this, HDMXPlayerMainActivity.class);
                    HDMXPlayerMyAppClass.showAdThenStart(SplashScreen.this, newIntent);
                    finish();
                }
            }, 5000);
        }

    }


    public final void showPermissionSnackbar() {
        try {
            // Indefinite snackbar anchored to the splash layout; its OK action reruns the
            // permission request, and any error while building it is only logged.
            Snackbar snackbar = Snackbar.make(splashLayout, R.string.req_perm, Snackbar.LENGTH_INDEFINITE);

            snackbar.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryPermissionRequest(SplashScreen.this);
                }

            });

            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void retryPermissionRequest(SplashScreen activity) {
        activity.requestStoragePermissions();
    }

    public void loadVideos() {
        // The empty string argument is passed to doInBackground but never read there.
        new VideoLoadTask().execute("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad is created before anything else so it has the whole splash time to load before
        // openMainActivity checks isAdLoaded.
        HDMXPlayerMyAppClass.interstitialAd = HDMXPlayerMyAppClass.createInterstitialAd(getApplicationContext());
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbarcolor));
        setContentView(R.layout.activity_splash);
        splashLayout = (RelativeLayout) findViewById(R.id.splash_screen);
        initApp();


        TextView tvColoum = (TextView) findViewById(R.id.lblTextWithoutMistakes);

        handler = new Handler();
        // Each run plays one flash animation and, via finally, always schedules the next run 1500
        // ms later, even if the animation throws.
        flashRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    YoYo.with(Techniques.Flash).playOn(tvColoum);
                } finally {
                    handler.postDelayed(flashRunnable, 1500);
                }
            }
        };
        // First run happens immediately; later runs continue through the handler until onDestroy
        // removes the callback.
        flashRunnable.run();
        if (hasReadPermission()) {
            loadVideos();
        } else {
            requestStoragePermissions();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the self-reposting flash loop so no further runs are queued on the handler.
        handler.removeCallbacks(flashRunnable);
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        try {
            if (requestCode == 100) {
                for (String permission : permissions) {
                    // A snackbar is shown once for every requested permission whose rationale the
                    // system says to show, so two can be made in one callback.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    if (showRationale) {
                        showPermissionSnackbar();
                    }
                }
                if (requestCode == 100) {
                    // Index 0 is WRITE, so a granted write permission creates the app folder.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission Granted
                        createAppFolder();
                    }
                }
                if (requestCode == 100) {
                    // Index 1 is READ, so a granted read permission starts the background video
                    // scan.
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // Permission Granted
                        loadVideos();
                    }
                }
            } else {
                // Results for any other request code are counted, and the snackbar appears only on
                // the first of them.
                permissionDenyCount++;

                if (permissionDenyCount == 1)
                    showPermissionSnackbar();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in handling, such as a short grantResults array, is logged and
            // reported to the user with a toast.
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Converts milliseconds to mm:ss, or hh:mm:ss once hours are nonzero. 3,725,000 ms gives
     * seconds 3725 % 60 = 5, minutes 62 % 60 = 2, hours 1, so "01:02:05"; 125,000 ms gives
     * "02:05". Hours wrap at 24, so 25 hours shows as "01:00:00".
     */
    public static String formatDuration(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;
        long hours = (millis / (1000 * 60 * 60)) % 24;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Moves the MediaStore query and per-file metadata reads off the main thread, then returns to
     * it to open the main activity.
     */
    public class VideoLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Runs in UI before background thread is called
         */
        @Override
        public void onPreExecute() {
        }

        /**
         * This is run in a background thread
         */
        @Override
        public String doInBackground(String... params) {
            // Fills the shared static lists before onPostExecute runs, so the main activity starts
            // with them already built.
            loadVideoList();

            return "whatever result you have";
        }

        /**
         * Called after the background work has finished
         */
        @Override
        public void onPostExecute(String result) {
            openMainActivity();
        }

        /**
         * Called when there is any progress made in background
         */
        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    public final void initApp() {
        // Casts the application context, so this throws ClassCastException if the app's
        // Application class is not HDMXPlayerMyAppClass.
        app = (HDMXPlayerMyAppClass) getApplicationContext();
    }


}
