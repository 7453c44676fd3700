/*
 * Checks the home screen launched on three copied videos, two in Movies and one in Camera. It
 * covers the folder lists and the all-folders screen, search and playback, the layout setting, the
 * private-folder button, the toolbar menu's outside links and the back button's rate-or-exit
 * dialog. Most tests call start() first; the empty-state test launches with no files instead.
 * Activities the app starts are read from the shadow's started-intent queue and are opened only
 * when a test needs the next screen.
 */
package com.calleno.videoplayer.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    HDMXPlayerMainActivity home;
    /**
     * Kept so the search test can compare it with the path the player is given.
     */
    File holiday;

    /**
     * Copies the three clips before launching, so the app finds them at startup; a test that needs
     * empty storage skips this.
     */
    void start() throws Exception {
        DeviceHost.putVideo("Movies", "Birthday.mp4");
        holiday = DeviceHost.putVideo("Movies", "Holiday trip.mp4");
        DeviceHost.putVideo("Camera", "Cat.mp4");
        home = Phone.start();
    }

    RecyclerView list(int id) {
        return home.findViewById(id);
    }

    /** The folder rows a list shows, as "name count". */
    static List<String> rows(RecyclerView list) {
        // Idles 100 ms first so the adapter has laid out its rows; sorting the results makes row
        // order irrelevant.
        Phone.idle(100);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_row_folder_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_row_folder_count)).getText());
        }
        rows.sort(null);
        return rows;
    }

    Intent click(int id) {
        home.findViewById(id).performClick();
        Phone.idle(0);
        // The intent the activity started after the click, or null when it started none.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void listsFoldersWithCountsAndShowAllOpensFolderScreen() throws Exception {
        start();
        // Both home lists show the same two folders with their counts: Movies holds Birthday and
        // Holiday trip, and Camera holds Cat.
        List<String> expected = List.of("Camera 1 videos", "Movies 2 videos");
        assertEquals(expected, rows(list(R.id.rv_main)));
        assertEquals(expected, rows(list(R.id.rv_main_1)));
        assertEquals(View.GONE, home.findViewById(R.id.tv_main_noVideo).getVisibility());

        View folders = home.findViewById(R.id.all_folder_screen);
        assertEquals(View.GONE, folders.getVisibility());
        click(R.id.lv_text_2);
        assertEquals(View.VISIBLE, folders.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.top_relative_layout).getVisibility());
        assertEquals(expected, rows(list(R.id.rv_main_2)));
        // Back from the all-folders screen returns to the home layout rather than opening the exit
        // dialog, as the null latest dialog confirms.
        home.onBackPressed();
        assertEquals(View.GONE, folders.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.top_relative_layout).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void showsNoVideoTextWhenThereIsNone() {
        // No clips are copied here, so the media query returns no rows.
        home = Phone.start();
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_main_noVideo).getVisibility());
        // With nothing to list, the home list never gets an adapter.
        assertNull(list(R.id.rv_main).getAdapter());
    }

    @Test
    public void searchListsMatchingTitlesAndPlaysTheTappedOne() throws Exception {
        start();
        click(R.id.img_tbMain_OpenSearch);
        TextView field = home.findViewById(R.id.et_tbMainSearch);
        View focus = home.getWindow().getDecorView().findFocus();
        assertSame(field, focus);
        shadowOf(home).setCurrentFocus(focus); // Robolectric's getCurrentFocus returns only what is set here
        // Upper-case query: "Holiday trip" matches while Birthday and Cat don't, so matching
        // ignores case and leaves one row.
        field.setText("HOLI");
        Phone.idle(100);
        RecyclerView results = list(R.id.rv_search_main);
        assertEquals(1, results.getChildCount());
        View row = results.getChildAt(0);
        assertEquals("Holiday trip", ((TextView) row.findViewById(R.id.tv_row_search_title)).getText().toString());
        row.performClick();
        // Tapping a result starts the player with the source "main_search" and the file's full
        // path.
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(HDMXPlayerPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("main_search", play.getStringExtra("FROM"));
        assertEquals(holiday.getPath(), play.getStringExtra("video_url_search"));

        // Closed, the search leaves every folder list shown, the all-folders one too
        click(R.id.img_tbMainSearch_back);
        click(R.id.lv_text_2);
        assertEquals(List.of("Camera 1 videos", "Movies 2 videos"), rows(list(R.id.rv_main_2)));
    }

    @Test
    public void layoutChosenInSettingsIsTheVideoListsLayout() throws Exception {
        start();
        click(R.id.img_tbMainSettings);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.rl_container_main) instanceof SettingsFragment);
        // Picks the grid option; back then removes the settings fragment without showing any
        // dialog.
        home.findViewById(R.id.rb_settings_grid).performClick();
        home.onBackPressed();
        Phone.idle(100);
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.rl_container_main));
        assertNull(ShadowDialog.getLatestDialog());

        // Opening a folder shows its video list, whose layout manager has to follow the grid
        // choice.
        list(R.id.rv_main).getChildAt(0).performClick();
        HDMXPlayerVideoList videos = (HDMXPlayerVideoList) Phone.next(home, 0);
        assertTrue(((RecyclerView) videos.findViewById(R.id.rv_videoList)).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void privateFolderButtonOpensPrivateList() throws Exception {
        start();
        Intent open = click(R.id.img_tbMainPrivateFolder);
        assertEquals(HDMXPlayerPrivateList.class.getName(), open.getComponent().getClassName());
        // Opens the private list as the system would and checks that it shows no toast on start.
        Phone.open(open);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    Intent menu(int item) {
        home.findViewById(R.id.img_toolbar_main).performClick();
        // Unlike the folder test's helper, this dispatches the item through the menu itself with
        // performIdentifierAction.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        Phone.idle(0);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void menuOpensStoreSharesAndPrivacyPolicyWhenOnline() throws Exception {
        start();
        String details = "play.google.com/store/apps/details?id=" + home.getPackageName();
        Intent more = menu(R.id.more_apps);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // More apps opens a developer page on the store over https, while rating uses the market
        // scheme with the app's own package id.
        assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
        Intent rate = menu(R.id.rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), rate.getDataString());
        Intent share = menu(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share wraps a plain-text send in a chooser; its text carries the https details link for
        // this package.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://" + details));
        assertEquals(PrivacyPolicyActivity.class.getName(), menu(R.id.privacy_policy).getComponent().getClassName());

        // With no active network, the privacy-policy item starts no activity and shows a toast
        // instead.
        shadowOf((ConnectivityManager) home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(menu(R.id.privacy_policy));
        assertEquals("No Internet Connection..", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses back on the home screen and returns the latest dialog, which is the one back opened,
     * if any.
     */
    AlertDialog back() {
        home.onBackPressed();
        Phone.idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backOffersRateOrExitUntilRated() throws Exception {
        start();
        // Choosing rate opens the store listing for this package and keeps the app running.
        back().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(home.isFinishing());
        // Once rated, back no longer asks: only the first dialog was ever shown, and the activity
        // finishes.
        back();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitLeavesTheApp() throws Exception {
        start();
        // Exit starts the launcher's home intent and finishes the activity.
        back().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle(0);
        Intent leave = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, leave.getAction());
        assertTrue(leave.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.isFinishing());
    }
}
