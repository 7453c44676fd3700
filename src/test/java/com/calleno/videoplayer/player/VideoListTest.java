/*
 * Exercises the screen that lists one folder's videos, opened from the home screen or directly, in
 * list and grid layouts, through the per-row bottom sheet and the multi-select toolbar. Each test
 * first calls put to lay out videos in Movies, then open or Phone.start to show them. The
 * view-type strings built by types are the main check of which videos and extra rows the adapter
 * holds. click, check, menu, sheet and ok each press a control and then call Phone.idle(0), so the
 * assertions that follow see the result.
 */
package com.calleno.videoplayer.player;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.activity.HDMXPlayerMainActivity;
import com.calleno.videoplayer.player.activity.HDMXPlayerVideoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AppPrefs;
import unnamed.BottomSheetMenu;
import unnamed.VideoItem;
import unnamed.VideoScanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Videos v0.mp4 ... in Movies, all of one date (2023-11-14 noon UTC), so listed by name. */
    private File[] put(int n) throws Exception {
        // FileProvider keeps the roots it read in a static cache; each test has another storage
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection has to open it before it can be read.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        File[] videos = new File[n];
        for (int i = 0; i < n; i++) {
            videos[i] = DeviceHost.putVideo("Movies", "v" + i + ".mp4");
            // The same instant later shows up as the properties date Nov 14, 2023.
            videos[i].setLastModified(1699963200000L);
        }
        return videos;
    }

    private HDMXPlayerVideoList open() {
        // Each call opens a fresh screen, so the second open in the grid test shows what the first
        // one saved.
        DeviceHost.install();
        return (HDMXPlayerVideoList) Phone.open(new Intent(app, HDMXPlayerVideoList.class)
                .putExtra("FROM", "main_page").putExtra("mName", "Movies"));
    }

    private static RecyclerView list(HDMXPlayerVideoList screen) {
        return screen.findViewById(R.id.rv_videoList);
    }

    private static View row(HDMXPlayerVideoList screen, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // throws for rows off screen.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * List.toString gives strings like [1, 2, 1], one view type per adapter position.
     */
    private static String types(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types.toString();
    }

    private static AlertDialog ok() {
        // Presses the positive button of the newest dialog and returns that dialog so callers can
        // read the views it showed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        return dialog;
    }

    private String size(long bytes) {
        // Formatted with the app's context, so the text can be compared exactly with what a row or
        // dialog shows.
        return Formatter.formatFileSize(app, bytes);
    }

    private String uri(File video) {
        // The content URI a share intent is expected to carry for a video in Movies.
        return "content://com.calleno.videoplayer.player/external/Movies/" + video.getName();
    }

    @Test
    public void openingAFolderListsItsVideosWithSizeAndPercentWatched() throws Exception {
        File[] v = put(2);
        DeviceHost.putVideo("Other", "x.mp4");
        // Records 50 for v1 beforehand; it comes back as that row's progress of 50, while v0 has
        // nothing recorded and shows 0.
        new VideoScanner(app).insertVideo(v[1].getPath(), 1500, 50);
        HDMXPlayerMainActivity home = Phone.start();
        RecyclerView folders = home.findViewById(R.id.rv_main);
        // Both Movies and Other appear on the home screen; only the Movies card is clicked.
        for (int i = 0; i < folders.getChildCount(); i++) {
            if (text(folders.getChildAt(i), R.id.tv_row_folder_name).equals("Movies")) {
                folders.getChildAt(i).findViewById(R.id.cv_roe_main).performClick();
            }
        }
        HDMXPlayerVideoList screen = (HDMXPlayerVideoList) Phone.next(home, 100);

        assertEquals("Movies", text(screen.getWindow().getDecorView(), R.id.tv_toolbar));
        // In list mode a type 2 item follows the first video, so the two videos sit at positions 0
        // and 2.
        assertEquals("[1, 2, 1]", types(list(screen)));
        View first = row(screen, 0), second = row(screen, 2);
        assertEquals("v0.mp4", text(first, R.id.tv_row_video_name));
        assertEquals(size(v[0].length()), text(first, R.id.tv_row_video_size));
        assertEquals(0, ((ProgressBar) first.findViewById(R.id.pb_row_video)).getProgress());
        assertEquals("v1.mp4", text(second, R.id.tv_row_video_name));
        assertEquals(50, ((ProgressBar) second.findViewById(R.id.pb_row_video)).getProgress());
    }

    @Test
    public void gridToggleIsKeptForTheNextOpeningAndBannersMoveWithTheLayout() throws Exception {
        put(6);
        HDMXPlayerVideoList screen = open();
        // With six videos, a type 2 item follows the first video and a type 3 item the fourth.
        assertEquals("[1, 2, 1, 1, 3, 1, 1, 1]", types(list(screen)));

        click(screen, R.id.img_toolbar);
        // In the grid, videos become type 4, one type 2 item follows the third video and no type 3
        // appears.
        assertEquals("[4, 4, 4, 2, 4, 4, 4]", types(list(screen)));
        // View mode 1 is saved for the grid and 0 for the list, as the toggle back below shows.
        assertEquals(1, new AppPrefs(app).getViewMode());

        screen = open();
        GridLayoutManager grid = (GridLayoutManager) list(screen).getLayoutManager();
        assertEquals("[4, 4, 4, 2, 4, 4, 4]", types(list(screen)));
        // The type 2 item at position 3 spans 3, while the video at position 4 spans 1.
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(3));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(4));

        click(screen, R.id.img_toolbar);
        assertEquals("[1, 2, 1, 1, 3, 1, 1, 1]", types(list(screen)));
        assertEquals(0, new AppPrefs(app).getViewMode());
    }

    private static void sheet(HDMXPlayerVideoList screen, int position, String action) {
        // Opens the row's bottom sheet, checks that it was opened from the video list for this
        // row's video, then presses the view tagged with the action.
        row(screen, position).findViewById(R.id.img_row_more_videoList).performClick();
        Phone.idle(0);
        BottomSheetMenu menu = (BottomSheetMenu) screen.getSupportFragmentManager()
                .findFragmentByTag("bottom_view_video_list");
        assertEquals("video_list", menu.requireArguments().getString("FROM"));
        assertEquals(text(row(screen, position), R.id.tv_row_video_name), text(menu.getView(), R.id.tv_sheet_title));
        menu.getView().findViewWithTag(action).performClick();
        Phone.idle(0);
    }

    @Test
    public void videoSheetShowsPropertiesSharesRenamesAndLocksInTheGrid() throws Exception {
        File[] v = put(2);
        HDMXPlayerVideoList screen = open();
        click(screen, R.id.img_toolbar);

        sheet(screen, 0, "properties");
        View properties = ok().getWindow().getDecorView();
        assertEquals("v0.mp4", text(properties, R.id.tv_propDialog_valueName));
        assertEquals(v[0].getAbsolutePath(), text(properties, R.id.tv_propDialog_valueLocation));
        assertEquals("Nov 14, 2023", text(properties, R.id.tv_propDialog_valueDate));
        assertEquals(size(v[0].length()), text(properties, R.id.tv_propDialog_valueSize));

        sheet(screen, 0, "share_video");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // A one-item list prints as [uri], so exactly one URI is shared.
        assertEquals("[" + uri(v[0]) + "]", share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).toString());

        sheet(screen, 0, "rename_video_list");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds the EditText as its first child, prefilled with the name
        // without .mp4.
        EditText name = (EditText) ((ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("v0", name.getText().toString());
        name.setText("clip");
        ok();
        // The rename keeps the extension, so the typed clip becomes clip.mp4 in the same folder.
        Phone.idle(1100);
        assertFalse(v[0].exists());
        assertTrue(new File(v[0].getParent(), "clip.mp4").exists());
        assertEquals("clip.mp4", text(row(screen, 0), R.id.tv_row_video_name));
        // Two videos in the grid give no type 2 item, which only follows the third video.
        assertEquals("[4, 4]", types(list(screen)));

        sheet(screen, 1, "hide");
        ok();
        Phone.idle(1100);
        // Locking renames the file with a leading dot in the same folder and stores that new path
        // as the only private video.
        File hidden = new File(v[1].getParent(), ".v1.mp4");
        assertTrue(hidden.exists() && !v[1].exists());
        List<VideoItem> locked = new AppPrefs(app).getPrivateVideos();
        assertEquals(1, locked.size());
        assertEquals(hidden.getPath(), locked.get(0).getPath());
        assertEquals("[4]", types(list(screen)));
    }

    private static void menu(HDMXPlayerVideoList screen, int menu, int item) {
        // The popup is never shown; the menu is inflated into it and the item is passed straight
        // to onMenuItemClick.
        PopupMenu popup = new PopupMenu(screen, screen.findViewById(R.id.img_toolbarList_more));
        screen.getMenuInflater().inflate(menu, popup.getMenu());
        screen.onMenuItemClick(popup.getMenu().findItem(item));
        Phone.idle(0);
    }

    private static void click(HDMXPlayerVideoList screen, int id) {
        screen.findViewById(id).performClick();
        Phone.idle(0);
    }

    private static void check(HDMXPlayerVideoList screen, int position) {
        row(screen, position).findViewById(R.id.cb_row_video).performClick();
        Phone.idle(0);
    }

    private static String shared(HDMXPlayerVideoList screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        return share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).toString();
    }

    @Test
    public void checkedVideosShowPropertiesShareDeleteAndLock() throws Exception {
        File[] v = put(3);
        HDMXPlayerVideoList screen = open();
        View top = screen.getWindow().getDecorView();
        menu(screen, R.menu.hdmxplayermenu_list, R.id.action_list_select);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_toolBarVideoList_actionMode).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.cb_row_video).getVisibility());
        check(screen, 0);
        // Position 1 is the type 2 item, so positions 0 and 2 select v0 and v1, as the summed size
        // below confirms.
        check(screen, 2);
        // Two spaces, as the screen writes the count.
        assertEquals("2  items selected", text(top, R.id.tv_tbSelected));

        menu(screen, R.menu.hdmxplayermenu_action, R.id.action_list_action_properties);
        View properties = ok().getWindow().getDecorView();
        assertEquals("2", text(properties, R.id.tv_propDialMultiValueContain));
        assertEquals(size(v[0].length() + v[1].length()), text(properties, R.id.tv_propDialMultiValueSize));
        menu(screen, R.menu.hdmxplayermenu_action, R.id.action_list_action_share);
        assertEquals("[" + uri(v[0]) + ", " + uri(v[1]) + "]", shared(screen));

        click(screen, R.id.img_tbVideoList_actionDelete);
        ok();
        assertFalse(v[0].exists() || v[1].exists());
        // The two remaining positions are a type 2 item and v2.mp4 at position 1, and the deletion
        // also ends selection mode.
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("v2.mp4", text(row(screen, 1), R.id.tv_row_video_name));
        assertEquals(View.GONE, screen.findViewById(R.id.rl_toolBarVideoList_actionMode).getVisibility());

        menu(screen, R.menu.hdmxplayermenu_list, R.id.action_list_select);
        // After the deletion v2 sits at position 1.
        check(screen, 1);
        menu(screen, R.menu.hdmxplayermenu_action, R.id.action_list_action_share);
        assertEquals("[" + uri(v[2]) + "]", shared(screen));
        click(screen, R.id.img_tbVideoList_hideMultiple);
        ok();
        Phone.idle(1100);
        assertTrue(new File(v[2].getParent(), ".v2.mp4").exists());
        assertEquals(1, new AppPrefs(app).getPrivateVideos().size());
        // Locking the last video leaves only the type 2 item.
        assertEquals("[2]", types(list(screen)));
    }

    @Test
    public void cancelledOrBlankActionsLeaveTheVideos() throws Exception {
        File[] v = put(2);
        HDMXPlayerVideoList screen = open();
        // A blank name is confirmed with ok and the lock is then cancelled; v0 must survive both.
        sheet(screen, 0, "rename_video_list");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(" ");
        ok();
        sheet(screen, 0, "hide");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle(1100);
        assertTrue(v[0].exists());

        menu(screen, R.menu.hdmxplayermenu_list, R.id.action_list_select);
        check(screen, 0);
        click(screen, R.id.img_tbVideoList_actionDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle(0);
        assertTrue(v[0].exists());
        // Cancelling the deletion still ends selection mode, hiding the checkbox again.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.cb_row_video).getVisibility());

        // The toolbar's Lock takes the checked video, not the row of the cancelled sheet Lock
        menu(screen, R.menu.hdmxplayermenu_list, R.id.action_list_select);
        // Position 2 is v1, since the type 2 item holds position 1 in list mode.
        check(screen, 2);
        click(screen, R.id.img_tbVideoList_hideMultiple);
        ok();
        Phone.idle(1100);
        assertTrue(v[0].exists());
        assertFalse(v[1].exists());
    }
}
