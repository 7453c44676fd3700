package com.calleno.videoplayer.player;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.calleno.videoplayer.player.activity.*;
import com.google.android.exoplayer2.Player;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        DeviceHost.putVideo("Movies", "a.mp4");
        DeviceHost.putVideo("Movies", "b.mp4");
        HDMXPlayerMainActivity home = Phone.start();
        RecyclerView rv = home.findViewById(R.id.rv_main);
        System.out.println("children " + rv.getChildCount());
        rv.getChildAt(0).performClick();
        HDMXPlayerVideoList list = (HDMXPlayerVideoList) Phone.next(home, 100);
        RecyclerView videos = list.findViewById(R.id.rv_videoList);
        System.out.println("video rows " + videos.getChildCount() + " items " + list.videoItems.size());
        for (int i = 0; i < videos.getChildCount(); i++) {
            TextView t = videos.getChildAt(i).findViewById(R.id.tv_row_video_name);
            System.out.println(" row " + (t == null ? "banner" : t.getText()));
        }
        videos.getChildAt(2).performClick();
        HDMXPlayerPlayer player = (HDMXPlayerPlayer) Phone.next(list, 100);
        System.out.println("player paths " + player.videoPaths + " idx " + player.exoPlayer.getCurrentWindowIndex());
        for (int i = 0; i < 40; i++) { Phone.idle(100); if (i % 5 == 0) System.out.println("  state " + player.exoPlayer.getPlaybackState() + " pos " + player.exoPlayer.getCurrentPosition()); }
        if (player.exoPlayer.getPlayerError() != null) player.exoPlayer.getPlayerError().printStackTrace(System.out); System.out.println("state " + player.exoPlayer.getPlaybackState() + " pos " + player.exoPlayer.getCurrentPosition() + " dur " + player.exoPlayer.getDuration());
        player.onBackPressed();
        Phone.idle(100);
        System.out.println("finishing " + player.isFinishing());
        org.robolectric.Robolectric.buildActivity(HDMXPlayerPlayer.class).get();
    }
}
