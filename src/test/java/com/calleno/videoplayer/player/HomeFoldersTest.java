/*
 * Drives the home screen's folder list through its selection toolbar and through each row's
 * options sheet, using four copied videos: two in Alpha and one each in Beta and Gamma. Each test
 * acts only through views, popup menus and dialogs. After every click it advances the main looper
 * with Phone.idle, so the app's posted and background work finishes before the next assertion.
 * Results are read back from the files on external storage, from the private-video store and from
 * the folder names the list shows, which the helpers collect sorted so row order never matters.
 */
package com.calleno.videoplayer.player;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.activity.HDMXPlayerMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import unnamed.AppPrefs;
import unnamed.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's folder actions: selection with delete and lock, and each folder's sheet. */
@RunWith(RobolectricTestRunner.class)
public class HomeFoldersTest {
    /**
     * The home activity that Phone.start opens after the splash wait; every helper looks its views
     * up here.
     */
    private HDMXPlayerMainActivity home;
    /**
     * The copied clips; tests check these paths to see whether a file was deleted, hidden or
     * moved.
     */
    private File a1, a2, b, c;

    @Before
    public void setUp() throws Exception {
        a1 = DeviceHost.putVideo("Alpha", "a1.mp4");
        a2 = DeviceHost.putVideo("Alpha", "a2.mp4");
        b = DeviceHost.putVideo("Beta", "b.mp4");
        c = DeviceHost.putVideo("Gamma", "c.mp4");
        // Started only after the files exist, so the folder list the app builds at startup
        // includes all three folders.
        home = Phone.start();
    }

    @Test
    public void selectionCountsChecksClosesAndDeletes() {
        // A long click only opens selection mode and checks no row, as the count of two after
        // checking Alpha and Beta shows.
        row("Beta").performLongClick();
        Phone.idle(0);
        assertSelecting(true);
        check("Alpha");
        check("Beta");
        // While selecting, the counter has two spaces before "items"; the reset text after closing
        // has one, and each assertion keeps its own spelling.
        assertEquals("2  items selected", text(R.id.tv_tbMainSelected));
        check("Beta");
        assertEquals("1  items selected", text(R.id.tv_tbMainSelected));
        home.findViewById(R.id.img_tbMainAction_Close).performClick();
        Phone.idle(0);
        assertSelecting(false);
        assertEquals("0 items selected", text(R.id.tv_tbMainSelected));

        // This toolbar menu item opens selection mode with nothing checked, so the delete that
        // follows meets the empty case: a toast, and selection ends.
        menu(R.id.img_toolbar_main, R.id.action_main_);
        assertSelecting(true);
        assertFalse(box("Alpha").isChecked());
        home.findViewById(R.id.img_tbMain_actionDelete).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No video selected, no video delete", ShadowToast.getTextOfLatestToast());
        assertSelecting(false);

        row("Alpha").performLongClick();
        Phone.idle(0);
        check("Alpha");
        check("Beta");
        menu(R.id.img_tbMain_actionMore, R.id.action_list_action_share);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        TreeSet<String> shared = new TreeSet<>();
        // Collected into a sorted set so the order of the stream list doesn't matter; each URI is
        // the file's path under storage, appended to the provider root.
        for (Uri uri : share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)) shared.add(uri.toString());
        String root = "content://com.calleno.videoplayer.player/external/";
        assertEquals("[" + root + "Alpha/a1.mp4, " + root + "Alpha/a2.mp4, " + root + "Beta/b.mp4]", shared.toString());
        menu(R.id.img_tbMain_actionMore, R.id.action_list_action_properties);
        AlertDialog properties = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two checked folders give three videos; the size is the sum of their bytes, formatted as
        // the app shows it, so three copies of the same clip give three times its length.
        assertEquals("Folders: 2\nVideos: 3\nSize: " + Formatter.formatFileSize(home, a1.length() + a2.length() + b.length()),
                ((TextView) properties.findViewById(android.R.id.message)).getText().toString());
        properties.dismiss();
        // Dismissing the properties dialog keeps the selection, so the delete that follows acts on
        // the same two folders.
        assertSelecting(true);
        home.findViewById(R.id.img_tbMain_actionDelete).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Deleting checked folders removes every file in them; Gamma was never checked, keeps its
        // file and is the only folder left listed.
        assertFalse(a1.exists() || a2.exists() || b.exists());
        assertTrue(c.exists());
        assertEquals(List.of("Gamma"), folders());
        assertSelecting(false);
    }

    @Test
    public void lockingCheckedFoldersHidesThemIntoThePrivateList() {
        row("Alpha").performLongClick();
        Phone.idle(0);
        check("Alpha");
        check("Beta");
        home.findViewById(R.id.img_tbMain_hideMultiple).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Locking renames each video in place with a leading dot; DeviceHost skips dotted files,
        // so only Gamma remains on the home list.
        assertTrue(hidden(a1) && hidden(a2) && hidden(b) && c.exists());
        assertEquals(List.of("Gamma"), folders());
        assertSelecting(false);

        home.findViewById(R.id.img_tbMainPrivateFolder).performClick();
        // Phone.next with zero time still idles one 100 ms step before taking the activity the
        // button started.
        RecyclerView list = Phone.next(home, 0).findViewById(R.id.rv_PrivateVideoList);
        // The private list shows the renamed files with their dot.
        assertEquals(List.of(".a1.mp4", ".a2.mp4", ".b.mp4"), names(list, R.id.tv_row_video_name));
    }

    @Test
    public void sheetShowsPropertiesLocksAndDeletesAFolder() {
        // Folder properties use the folder name as the dialog title and list its parent path,
        // video count and summed size: for Alpha, two files and the bytes of a1 plus a2.
        sheet("Alpha", "properties_main");
        AlertDialog properties = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Alpha", ((TextView) properties.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Location: " + a1.getParent() + "\nVideos: 2\nSize: "
                        + Formatter.formatFileSize(home, a1.length() + a2.length()),
                ((TextView) properties.findViewById(android.R.id.message)).getText().toString());
        properties.dismiss();

        sheet("Beta", "for_hide");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(hidden(b));
        List<String> locked = new ArrayList<>();
        for (VideoItem item : new AppPrefs(home).getPrivateVideos()) {
            locked.add(item.getPath());
        }
        // Hiding from the sheet also records the hidden file among AppPrefs' private videos, under
        // its dotted path.
        assertEquals(List.of(new File(b.getParent(), ".b.mp4").getPath()), locked);

        sheet("Gamma", "delete_main");
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(c.exists());
        // Beta is now hidden and Gamma deleted, so only Alpha is still listed.
        assertEquals(List.of("Alpha"), folders());
    }

    @Test
    public void sheetRenamesAFolderButNotToABlankOrTheSameName() {
        // A blank name, and a name differing from Alpha only in case, each leave Alpha as it was;
        // only "Movies" renames the folder, on the last pass.
        for (String name : new String[]{"  ", "ALPHA", "Movies"}) {
            sheet("Alpha", "rename_main");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(name);
            button(DialogInterface.BUTTON_POSITIVE);
            // Advances 1.1 s of main-thread time so any delayed refresh after the rename runs
            // before the list is read.
            Phone.idle(1100);
            if (!name.equals("Movies")) {
                assertTrue(a1.exists());
                assertEquals(List.of("Alpha", "Beta", "Gamma"), folders());
            }
        }
        File storage = Environment.getExternalStorageDirectory();
        // The rename moves the files: the Alpha directory is gone and both clips now sit under
        // Movies.
        assertFalse(a1.getParentFile().exists());
        assertTrue(new File(storage, "Movies/a1.mp4").exists() && new File(storage, "Movies/a2.mp4").exists());
        // In the sorted folder names, Movies now comes after Gamma.
        assertEquals(List.of("Beta", "Gamma", "Movies"), folders());
    }

    /**
     * Opens a folder's options through its row's more button, then clicks the option view with the
     * given tag inside the bottom sheet fragment tagged "exampleBottomSheet"; if that fragment or
     * option is absent, the lookup yields null and the call throws.
     */
    private void sheet(String folder, String action) {
        row(folder).findViewById(R.id.img_row_more).performClick();
        Phone.idle(0);
        View options = home.getSupportFragmentManager().findFragmentByTag("exampleBottomSheet").getView();
        options.findViewWithTag(action).performClick();
        Phone.idle(0);
    }

    /** Clicks the given button, then the given item of the menu it opens. */
    private void menu(int button, int item) {
        home.findViewById(button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the item's listener directly through the shadow, so whatever the listener does
        // runs before the idle that follows.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Phone.idle(0);
    }

    private void button(int which) {
        // Idles first so that a dialog shown by posted work is the latest one when its button is
        // clicked.
        Phone.idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Phone.idle(0);
    }

    private void check(String folder) {
        box(folder).performClick();
        Phone.idle(0);
    }

    private CheckBox box(String folder) {
        return row(folder).findViewById(R.id.cb_row_main);
    }

    private void assertSelecting(boolean on) {
        assertEquals(on, home.findViewById(R.id.rl_tbMain_actionMode).getVisibility() == View.VISIBLE);
        // Reads the checkbox of the first folder in sorted order, so at least one folder must be
        // listed or get(0) throws.
        assertEquals(on, box(folders().get(0)).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static boolean hidden(File video) {
        // True only when the file is gone and a dot-prefixed file of the same name exists in the
        // same folder.
        return !video.exists() && new File(video.getParent(), "." + video.getName()).exists();
    }

    private View row(String folder) {
        RecyclerView list = home.findViewById(R.id.rv_main);
        // Searches only the rows the RecyclerView has attached, so a folder scrolled off screen
        // counts as not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (folder.equals(((TextView) row.findViewById(R.id.tv_row_folder_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(folder + " not listed");
    }

    private List<String> folders() {
        return names(home.findViewById(R.id.rv_main), R.id.tv_row_folder_name);
    }

    /** The texts the list's rows show in the given view, sorted. */
    private static List<String> names(RecyclerView list, int id) {
        // A TreeSet sorts the texts and drops duplicates; rows without the given view are skipped.
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(id);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return new ArrayList<>(names);
    }
}
