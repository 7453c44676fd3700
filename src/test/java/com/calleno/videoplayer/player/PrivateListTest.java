/*
 * Robolectric tests for the private list of locked videos. Before each test the Movies folder is
 * locked from its sheet on the home screen, so its three videos carry a leading dot and appear in
 * the locked list saved in AppPrefs. Helpers open a sheet by fragment tag, press an option found
 * by view tag, confirm the latest AlertDialog, and then read the outcome two ways: the names the
 * RecyclerView shows (shown, rowOf) and the paths of the saved list (locked). hidden gives a
 * file's dotted name, which is how a locked file exists on disk. SdCardTest reuses the static
 * helpers.
 */
package com.calleno.videoplayer.player;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.activity.HDMXPlayerMainActivity;
import com.calleno.videoplayer.player.activity.HDMXPlayerPlayer;
import com.calleno.videoplayer.player.activity.HDMXPlayerPrivateList;
import com.calleno.videoplayer.player.activity.HDMXPlayerVideoList;
import com.calleno.videoplayer.player.classes.HDMXPlayerMyAppClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AppPrefs;
import unnamed.VideoItem;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivateListTest {
    /**
     * The visible files of the Movies folder; locking renames each to its dotted name.
     */
    File a, b, c;
    HDMXPlayerPrivateList list;
    RecyclerView rows;

    /** Locks the folder Movies (a, b, c) from its sheet on the home screen and opens the private list. */
    @Before
    public void lockFolder() throws Exception {
        // Static flags of the private list outlive a test, so both are reset before locking.
        HDMXPlayerPrivateList.unlockPending = HDMXPlayerPrivateList.fileDeleted = false;
        HDMXPlayerMyAppClass.adCounter = 0;
        a = DeviceHost.putVideo("Movies", "a.mp4");
        b = DeviceHost.putVideo("Movies", "b.mp4");
        c = DeviceHost.putVideo("Movies", "c.mp4");
        HDMXPlayerMainActivity home = Phone.start();
        // Row 0 is Movies, the only folder with videos; its more button opens the sheet tagged
        // "exampleBottomSheet".
        row(home.findViewById(R.id.rv_main), 0).findViewById(R.id.img_row_more).performClick();
        sheet(home, "exampleBottomSheet", "for_hide");
        ok();
        home.findViewById(R.id.img_tbMainPrivateFolder).performClick();
        // The home screen's private folder button is what starts the private list.
        list = (HDMXPlayerPrivateList) Phone.next(home, 0);
        rows = list.findViewById(R.id.rv_PrivateVideoList);
    }

    static View row(RecyclerView rv, int position) {
        // Idles first so pending layout runs and the row's holder exists.
        Phone.idle(0);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static void sheet(FragmentActivity screen, String tag, String option) {
        Phone.idle(0);
        // The option view is found by its tag inside the sheet's view; the idle after the click
        // lets the dialog it opens appear.
        screen.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewWithTag(option).performClick();
        Phone.idle(0);
    }

    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        // Idles 1100 ms so the confirmed action has finished before the test checks files or
        // lists.
        Phone.idle(1100);
    }

    /** The names the list shows, banner rows aside. */
    static List<String> shown(RecyclerView rv) {
        Phone.idle(0);
        List<String> names = new ArrayList<>();
        // Goes over laid-out children only, in screen order; banner rows have no name view and are
        // skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.tv_row_video_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** The paths of the saved locked list. */
    static List<String> locked() {
        List<String> paths = new ArrayList<>();
        for (VideoItem item : new AppPrefs(RuntimeEnvironment.getApplication()).getPrivateVideos()) {
            // Entries without a path are skipped, so banner items in the saved list never count.
            if (item.getPath() != null) paths.add(item.getPath());
        }
        return paths;
    }

    static File hidden(File f) {
        // Same folder, name with a leading dot: "/x/Movies/a.mp4" gives "/x/Movies/.a.mp4".
        return new File(f.getParent(), "." + f.getName());
    }

    /** The row that shows the given name. */
    static View rowOf(RecyclerView rows, String name) {
        Phone.idle(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView shown = rows.getChildAt(i).findViewById(R.id.tv_row_video_name);
            if (shown != null && shown.getText().toString().equals(name)) return rows.getChildAt(i);
        }
        // Fails the test when no laid-out row shows the name.
        throw new AssertionError(name + " not shown");
    }

    void sheetOf(String name, String option) {
        rowOf(rows, name).findViewById(R.id.img_row_more_videoList).performClick();
        // The private list's row sheet is tagged "bottom_view_video_list".
        sheet(list, "bottom_view_video_list", option);
        ok();
    }

    /** Long-presses the first row and checks the rows of the given names. */
    static void check(RecyclerView rows, String... names) {
        // The long press starts checking rows; then each named row's checkbox is clicked, the
        // first one included.
        rowOf(rows, names[0]).performLongClick();
        for (String name : names) rowOf(rows, name).findViewById(R.id.cb_row_video).performClick();
    }

    /** Checks the rows of the given names, clicks the given button and confirms. */
    static void select(RecyclerView rows, int button, String... names) {
        check(rows, names);
        rows.getRootView().findViewById(button).performClick();
        ok();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsTogglesAndPlays() {
        // Locked rows show the dotted file names, in whatever order the list puts them.
        assertEquals(Set.of(".a.mp4", ".b.mp4", ".c.mp4"), new HashSet<>(shown(rows)));
        View toggle = list.findViewById(R.id.img_toolbar);
        // One click switches to a grid and saves view mode 1; the second switches back and saves
        // 0.
        toggle.performClick();
        assertTrue(rows.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(3, shown(rows).size());
        assertEquals(1, new AppPrefs(list).getViewMode());
        toggle.performClick();
        assertFalse(rows.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(0, new AppPrefs(list).getViewMode());

        String third = shown(rows).get(2); // below the banner row
        rowOf(rows, third).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(HDMXPlayerPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("private_list", play.getStringExtra("FROM"));
        List<String> videos = new ArrayList<>();
        // The extra list can hold banner items, so only items of type 1 are kept as videos.
        for (VideoItem item : (List<VideoItem>) play.getSerializableExtra("video_list_private")) {
            if (item.getType() == 1) videos.add(item.getPath());
        }
        assertEquals(3, videos.size());
        // The position extra counts videos only, so it indexes the filtered list; the tapped name
        // joined to the folder gives the dotted path it must point at.
        assertEquals(new File(a.getParent(), third).getPath(), videos.get(play.getIntExtra("video_position_private", -1)));
    }

    @Test
    public void unlocksSeveralThenOne() {
        // In the private list the same multiple-hide button unlocks the checked rows.
        select(rows, R.id.img_tbVideoList_hideMultiple, ".b.mp4", ".c.mp4");
        // Unlocking renames each file back: the plain name exists again and the dotted one is
        // gone.
        assertTrue(b.exists() && c.exists() && !hidden(b).exists() && !hidden(c).exists());
        assertEquals(List.of(".a.mp4"), shown(rows));
        assertEquals(List.of(hidden(a).getPath()), locked());

        sheetOf(".a.mp4", "unlock_private");
        assertTrue(a.exists() && !hidden(a).exists());
        assertEquals(List.of(), shown(rows));
        assertEquals(List.of(), locked());
        HDMXPlayerVideoList folder = (HDMXPlayerVideoList) Phone.open(new Intent(list, HDMXPlayerVideoList.class)
                .putExtra("FROM", "main_page").putExtra("mName", "Movies"));
        // The folder's own list shows all three plain names again once nothing is locked.
        assertEquals(Set.of("a.mp4", "b.mp4", "c.mp4"), new HashSet<>(shown(folder.findViewById(R.id.rv_videoList))));
    }

    @Test
    public void deletesSeveralThenOne() {
        select(rows, R.id.img_tbVideoList_actionDelete, ".a.mp4", ".c.mp4");
        assertFalse(hidden(a).exists() || hidden(c).exists());
        assertEquals(List.of(".b.mp4"), shown(rows));
        assertEquals(List.of(hidden(b).getPath()), locked());

        sheetOf(".b.mp4", "delete_private");
        assertFalse(hidden(b).exists());
        assertEquals(List.of(), shown(rows));
        assertEquals(List.of(), locked());
        // The Movies folder ends empty: deleting locked videos removes the dotted files
        // themselves.
        assertEquals(List.of(), Arrays.asList(a.getParentFile().list()));
    }

    @Test
    public void unlockTakesOnlyItsOwnRowsWhichALaterDeleteLeavesUnlocked() {
        List<String> names = shown(rows);
        rowOf(rows, names.get(0)).findViewById(R.id.img_row_more_videoList).performClick();
        // Opens the row's unlock dialog and cancels it, so nothing is unlocked yet.
        sheet(list, "bottom_view_video_list", "unlock_private");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        check(rows, names.get(2));
        // Closing action mode drops the check on the third row before the second row is unlocked
        // alone.
        list.findViewById(R.id.img_toolBarVideoList_actionClose).performClick();
        select(rows, R.id.img_tbVideoList_hideMultiple, names.get(1));
        String first = new File(a.getParent(), names.get(0)).getPath(), last = new File(a.getParent(), names.get(2)).getPath();
        // Only the unlocked second row has left the saved list; first and third remain locked.
        assertEquals(Set.of(first, last), new HashSet<>(locked()));

        // In action mode, a row's own Unlock leaves the checked rows locked
        check(rows, names.get(2));
        // The first row's own Unlock while the third row is checked.
        sheetOf(names.get(0), "unlock_private");
        assertEquals(List.of(last), locked());
        // Deleting the third row from its sheet empties the saved list.
        sheetOf(names.get(2), "delete_private");
        assertEquals(List.of(), locked());
    }

    @Test
    public void bannerRowsOfTheSavedListAreDropped() {
        ArrayList<VideoItem> saved = new AppPrefs(list).getPrivateVideos();
        // Inserts two items of types 2 and 3, with no path, at index 1, where banner rows would
        // sit.
        for (int type = 2; type <= 3; type++) {
            VideoItem banner = new VideoItem();
            banner.setType(type);
            saved.add(1, banner);
        }
        new AppPrefs(list).savePrivateVideos(saved);
        // A fresh private list reads the saved list again.
        RecyclerView again = Phone.open(new Intent(list, HDMXPlayerPrivateList.class)).findViewById(R.id.rv_PrivateVideoList);
        assertEquals(Set.of(".a.mp4", ".b.mp4", ".c.mp4"), new HashSet<>(shown(again)));
        // Exactly three rows shown: the inserted banner items are not shown as videos.
        assertEquals(3, shown(again).size());
    }
}
