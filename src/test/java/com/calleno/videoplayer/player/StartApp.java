package com.calleno.videoplayer.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.activity.HDMXPlayerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Starts the app as a phone would, on the video files of the folder the property "videos" names:
 * `mvn test -Dtest=StartApp -Dvideos=DIR` (not part of the test run). It copies the folder into
 * the emulated external storage, grants storage access as the user would, launches the launcher
 * activity, starts the activity the splash screen starts after its wait, prints what the home
 * screen shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Path videos = Paths.get(System.getProperty("videos"));
        File storage = Environment.getExternalStorageDirectory();
        try (Stream<Path> files = Files.walk(videos)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path copy = storage.toPath().resolve(videos.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy);
            }
        }
        HDMXPlayerMainActivity home = Phone.start();

        System.out.println("Home screen:");
        TextView noVideo = home.findViewById(R.id.tv_main_noVideo);
        if (noVideo.getVisibility() == View.VISIBLE) {
            System.out.println("  " + noVideo.getText());
        } else {
            RecyclerView folders = home.findViewById(R.id.rv_main_2);
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) folders.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder row = adapter.createViewHolder(folders, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                System.out.println("  " + ((TextView) row.itemView.findViewById(R.id.tv_row_folder_name)).getText()
                        + ": " + ((TextView) row.itemView.findViewById(R.id.tv_row_folder_count)).getText());
            }
        }

        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("basedir", "."), "target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
