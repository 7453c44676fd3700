/*
 * Drives the app's home screen: it scans the device's videos into a list of folders, shows them in
 * three lists, and offers folder actions (open, lock, rename, delete, properties, share), a title
 * search, a banner for the last played video, and an exit-and-rate dialog. onCreate (or
 * reinitAfterPermission once storage permission arrives) runs a fixed setup chain that builds the
 * views, lists and adapters; later actions change files and then call onDataChanged to rescan and
 * redraw. Paths whose third segment matches primaryStorageId (the first removable volume) are
 * changed through a document tree the user grants, while all other paths use java.io. When no
 * grant exists yet, the action is parked in the pending flags and fields, the tree picker opens,
 * and onActivityResult hands the chosen tree to onUriGranted to finish the action.
 */
package com.calleno.videoplayer.player.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.snackbar.Snackbar;
import com.calleno.videoplayer.player.R;
import com.calleno.videoplayer.player.classes.HDMXPlayerFloatingService;
import com.calleno.videoplayer.player.classes.HDMXPlayerMyAppClass;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.ActivityHelper;
import unnamed.AppPrefs;
import unnamed.AppUtils;
import unnamed.DeveloperInfo;
import unnamed.FolderScanner;
import unnamed.IconVisibility;
import unnamed.ItemClickListener;
import unnamed.ItemOptionsSheet;
import unnamed.MainAdapter;
import unnamed.NetworkUtils;
import unnamed.RateActionListener;
import unnamed.RateDialog;
import unnamed.RateStyle;
import unnamed.SdCardChecker;
import unnamed.SearchAdapter;
import unnamed.SettingsFragment;
import unnamed.VideoFile;
import unnamed.VideoItem;
import unnamed.VideoScanner;

/**
 * Serves as the click listener for its own folder adapters, the search adapter, the item options
 * sheet and both kinds of popup menu, so every list row, sheet action and menu item comes back
 * into the methods below.
 */
public class HDMXPlayerMainActivity extends AppCompatActivity implements ItemClickListener, ItemOptionsSheet.Listener, PopupMenu.OnMenuItemClickListener, androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    public SharedPreferences sharedPrefs;
    public Dialog exitDialog;
    public RelativeLayout containerLayout;
    public Toolbar toolbar;
    public AlertDialog actionDialog, hintDialog;
    /**
     * adCounter counts folder opens between interstitials; storageRequestCode is matched in
     * onRequestPermissionsResult; permissionDenyCount grows only for results carrying a different
     * request code.
     */
    public int adCounter = 0, storageRequestCode = 100, permissionDenyCount = 0;
    public AppPrefs settingsStore;
    /**
     * The three pending flags record which card operation waits for a document-tree grant; each
     * request sets its own flag and clears the other two, and onUriGranted reads them.
     */
    public boolean hasPlayingVideo, storageGranted, pendingMove, pendingDelete, pendingRename, inSearch;
    public SdCardChecker sdCardChecker;
    public FragmentManager fragmentManager;
    public AppUtils mediaScanner;
    /**
     * selectedPaths holds full folder paths while selection mode is on, and splitVideosByStorage
     * rewrites it in place to bare folder names; pendingPaths collects card folders waiting for a
     * grant before deletion.
     */
    public ArrayList<String> selectedPaths, pendingPaths = new ArrayList<>();
    /**
     * primaryStorageId is the third path segment of the first removable volume, for example
     * "ABCD-1234" from "/storage/ABCD-1234"; lockedPath carries the dot-prefixed path from
     * hideFile or lockFile into the stored entry that follows.
     */
    public String parentName, primaryStorageId, lockedPath, selectedFolderPath, pendingOldPath, pendingName, pendingPath;
    public File renamedFile;
    /**
     * allVideos is refilled by each loadVideoFolders call; the others are working lists that the
     * lock and search flows clear and refill.
     */
    public ArrayList<VideoFile> searchResults, allVideos, folderVideos, primaryVideos, externalVideos, hiddenVideos;
    public ArrayList<VideoItem> lockedEntries;
    public VideoScanner lockStore;
    public RelativeLayout playerLayout, actionBarLayout, toolbarLayout, searchLayout;
    public TextView titleText, durationText, noVideoText, selectedText, playerHintText, showPlayerText;
    public ImageView actionDeleteButton, actionCloseButton, actionMoreButton, privateFolderButton, settingsButton, hideButton, searchButton, searchCloseButton, searchBackButton, toolbarImage;
    public ImageView thumbView;
    public RelativeLayout topLayout, folderScreen;
    public MainAdapter folderAdapter;
    /**
     * These three lists run in parallel: index i of folderNames, folderPaths and folderCounts all
     * describe the same folder, and adapter positions index into them.
     */
    public ArrayList<String> folderCounts, folderNames, folderPaths;
    public SearchAdapter searchAdapter;
    /**
     * The two MainAdapter fields and folderAdapter are built on the same shared lists, so clearing
     * or refilling those lists changes all three at once.
     */
    public MainAdapter mainAdapter, secondAdapter;
    public int selectedCount;
    public EditText searchEdit;
    public ProgressBar progressBar;
    /**
     * firstResumeDone lets the first onResume after onCreate skip the banner refresh, since the
     * setup chain has just drawn it.
     */
    public boolean firstResumeDone, selectionMode = false;
    public RecyclerView mainList, recyclerList1, recyclerList2, searchList;
    public RecyclerView.LayoutManager layoutManager1, layoutManager2;
    public LinearLayoutManager linearLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hdmxplayeractivity_main);
        sharedPrefs = getSharedPreferences("MyVideoPlayer", MODE_PRIVATE);
        // The POST in requestPlusOne runs on every create until its success reply stores 1 under
        // this key, so a failed or unanswered attempt is repeated on the next launch.
        if (sharedPrefs.getInt("isadd_indownload",0)==0) {
            requestPlusOne();
        }
        try {
            AdView adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // The container is looked up before the permission check because
            // showPermissionSnackbar anchors its bar to it even when the rest of the setup is
            // skipped.
            findContainerLayout();

            // The setup order matters: initLists must create the lists before loadVideoFolders
            // fills them, setupFolderLists needs the filled folder lists, and showCurrentVideo and
            // syncLockedFolders read allVideos.
            if (hasReadPermission()) {
                HDMXPlayerMyAppClass appClass = (HDMXPlayerMyAppClass) getApplicationContext();
                createHiddenDirectory();
                storageGranted = true;
                showProgress();

                lockStore = new VideoScanner(this);
                firstResumeDone = false;
                setupToolbar();
                findViews();
                initLists();
                setupToolbarMenuClick();
                setupClickListeners();
                loadVideoFolders();
                setupFolderLists();
                showCurrentVideo();
                syncLockedFolders();
                setupExtra();
                detectPrimaryStorage();
                setupSearchListeners();
                // This return skips the version check below, so VersionCheckTask starts only when
                // permission is still missing or the setup threw.
                return;
            } else {
                storageGranted = false;
                requestStoragePermissions();
            }
        } catch (Exception e) {
            AppUtils.showToast(this, "Some Error Occurs 1");
            e.printStackTrace();
        }
        new VersionCheckTask().execute();
    }

    /**
     * Compares the lock store's entries against the scanned videos and, for each locked path not
     * among allVideos, adds an item carrying the id of that entry as found by getLockedEntryValue.
     */
    public final void syncLockedFolders() {
        ArrayList<VideoItem> lockedItems = lockStore.getVideos();
        ArrayList<String> lockedPaths = new ArrayList<>();
        ArrayList<String> startupPaths = new ArrayList<>();
        for (VideoFile video : allVideos) {
            startupPaths.add(video.getPath());
        }
        for (VideoItem item : lockedItems) {
            lockedPaths.add(item.getPath());
        }
        // A single VideoItem is created once, and before each addItem call only its id is set.
        VideoItem videoItem = new VideoItem();
        for (int i = 0; i < lockedPaths.size(); i++) {
            if (!startupPaths.contains(lockedPaths.get(i))) {
                int value = getLockedEntryValue(lockedItems, lockedPaths.get(i));
                videoItem.setId(value);
                lockStore.addItem(videoItem);
            }
        }
    }


    /**
     * Wires the three search toolbar buttons; typed text is picked up by the watcher that
     * setupSearchWatcher adds.
     */
    public void setupSearchListeners() {
        try {
            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showSearchBar();
                }
            });
            searchCloseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clearing the field sends an empty query to filterVideos, and since every
                    // title contains the empty string, the search list then shows all videos.
                    searchEdit.setText("");
                }
            });
            searchBackButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeSearch();
                }
            });
            setupSearchWatcher();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 12");
        }
    }

    public final void setupSearchWatcher() {
        try {
            searchEdit.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    // The focus check keeps text set from code while the field is not focused,
                    // such as the reset in closeSearch, from starting a search.
                    if (getCurrentFocus() == searchEdit) {
                        filterVideos(s.toString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 13");
        }
    }

    public void detectPrimaryStorage() {
        try {
            if (AppUtils.hasSdCard(this)) {
                // The first root from getExternalStorageRoots, for example "/storage/ABCD-1234",
                // splits on "/" into "", "storage", "ABCD-1234", so index 2 is the volume id. When
                // no card is present the field stays null, equalsIgnoreCase(null) is false, and
                // every path takes the java.io branch.
                String[] parts = getExternalStorageRoots(this)[0].split(Pattern.quote("/"));
                primaryStorageId = parts[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 2");
        }
    }

    /**
     * Creates the lists and helpers that every later step fills or reads; it runs again inside
     * reinitAfterPermission, which replaces any lists built earlier.
     */
    public final void initLists() {
        mediaScanner = new AppUtils();
        allVideos = new ArrayList<>();
        folderNames = new ArrayList<>();
        folderPaths = new ArrayList<>();
        settingsStore = new AppPrefs(this);
        selectedPaths = new ArrayList<>();
        folderVideos = new ArrayList<>();
        hiddenVideos = new ArrayList<>();
        lockedEntries = new ArrayList<>();
        externalVideos = new ArrayList<>();
        primaryVideos = new ArrayList<>();
        new ActivityHelper(this, 1);
        sdCardChecker = new SdCardChecker();
        folderCounts = new ArrayList<>();
        fragmentManager = getSupportFragmentManager();
    }

    public final void setupExtra() {

    }

    /**
     * Shows the banner for the video path saved in settingsStore, but only if some scanned video's
     * path contains it; with an empty saved path the banner's visibility is left as it was.
     */
    public final void showCurrentVideo() {

        if (!settingsStore.getCurrentVideoPath().equalsIgnoreCase("")) {
            String videoPath;
            hasPlayingVideo = true;
            videoPath = settingsStore.getCurrentVideoPath();
            for (VideoFile video : allVideos) {
                // Each non-matching video before the match hides the banner, and break stops the
                // loop at the first match, so the banner ends up visible only when a match exists
                // and hidden when the loop finishes without one.
                if (video.getPath() != null && video.getPath().contains(videoPath)) {
                    if (searchList.getVisibility()==View.VISIBLE){
                        playerLayout.setVisibility(View.VISIBLE);
                        playerHintText.setVisibility(View.VISIBLE);
                    }else {
                        playerLayout.setVisibility(View.VISIBLE);
                        playerHintText.setVisibility(View.VISIBLE);
                    }

                    File videoFile = new File(settingsStore.getCurrentVideoPath());
                    String name = videoFile.getName();
                    // The title is the text before the first dot of the file name, so
                    // "holiday.clip.mp4" shows as "holiday".
                    int end = name.indexOf(".");
                    String titleName = name.substring(0, end);
                    titleText.setText(titleName);
                    Glide.with(this).load(settingsStore.getCurrentVideoPath()).into(thumbView);
                    // Shows the saved played and total times as "played/total", both read as
                    // stored by settingsStore.
                    durationText.setText(String.format("%s/%s", settingsStore.getPlayedTime(), settingsStore.getTotalTime()));
                    break;
                } else {
                    hasPlayingVideo = false;
                    playerLayout.setVisibility(View.GONE);
                    playerHintText.setVisibility(View.GONE);
                }
            }

        }
    }

    public final boolean hasReadPermission() {
        // Only read access is checked here, although requestStoragePermissions asks for write and
        // read together.
        return ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Creates a dot-prefixed folder at the root of external storage if it is not already there;
     * the result of mkdir is not checked.
     */
    public final void createHiddenDirectory() {
        String dirPath = String.valueOf(Environment.getExternalStorageDirectory());
        File dir = new File(dirPath + "/" + ".MyVideoPlayer");


        if (!dir.exists()) {
            dir.mkdir();
        }

    }

    /**
     * Asks only when write access is missing; the order of the array sets the grantResults indexes
     * that onRequestPermissionsResult reads.
     */
    public final void requestStoragePermissions() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, this.storageRequestCode);
            return;
        }

    }

    /**
     * Runs the same setup chain as the granted branch of onCreate, in the same order, once the
     * read permission arrives at runtime.
     */
    public final void reinitAfterPermission() {
        showProgress();

        lockStore = new VideoScanner(this);
        firstResumeDone = false;

        setupToolbar();
        findViews();
        initLists();
        setupToolbarMenuClick();
        setupClickListeners();
        loadVideoFolders();
        setupFolderLists();
        showCurrentVideo();

        syncLockedFolders();
        setupExtra();
        detectPrimaryStorage();
        setupSearchListeners();
    }

    public final void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.tb_main);
        setSupportActionBar(toolbar);
    }

    public final void findContainerLayout() {
        containerLayout = (RelativeLayout) findViewById(R.id.rl_container_main);
    }

    /**
     * Looks the bar up again each time, so callers may use progressBar right after this even
     * before findViews has run.
     */
    public final void showProgress() {
        progressBar = (ProgressBar) findViewById(R.id.pb_main);
        progressBar.setVisibility(View.VISIBLE);
    }

    public final void findViews() {
        topLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
        folderScreen = (RelativeLayout) findViewById(R.id.all_folder_screen);
        mainList = (RecyclerView) findViewById(R.id.rv_main);
        recyclerList1 = (RecyclerView) findViewById(R.id.rv_main_1);
        recyclerList2 = (RecyclerView) findViewById(R.id.rv_main_2);
        toolbarImage = (ImageView) findViewById(R.id.img_toolbar_main);
        playerLayout = (RelativeLayout) findViewById(R.id.rl_player);
        playerHintText = (TextView) findViewById(R.id.rv_text);
        titleText = (TextView) findViewById(R.id.tv_videoTitle_main);
        durationText = (TextView) findViewById(R.id.tv_duration_main);
        thumbView = (ImageView) findViewById(R.id.img_videoThumb_main);
        noVideoText = (TextView) findViewById(R.id.tv_main_noVideo);
        actionBarLayout = (RelativeLayout) findViewById(R.id.rl_tbMain_actionMode);
        toolbarLayout = (RelativeLayout) findViewById(R.id.rl_tbMain);
        actionMoreButton = (ImageView) findViewById(R.id.img_tbMain_actionMore);
        actionCloseButton = (ImageView) findViewById(R.id.img_tbMainAction_Close);
        actionDeleteButton = (ImageView) findViewById(R.id.img_tbMain_actionDelete);
        selectedText = (TextView) findViewById(R.id.tv_tbMainSelected);
        searchButton = (ImageView) findViewById(R.id.img_tbMain_OpenSearch);
        searchBackButton = (ImageView) findViewById(R.id.img_tbMainSearch_back);
        searchCloseButton = (ImageView) findViewById(R.id.img_tbMainSearch_close);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_tbMainSearch);
        searchEdit = (EditText) findViewById(R.id.et_tbMainSearch);
        searchList = (RecyclerView) findViewById(R.id.rv_search_main);
        privateFolderButton = (ImageView) findViewById(R.id.img_tbMainPrivateFolder);
        settingsButton = (ImageView) findViewById(R.id.img_tbMainSettings);
        hideButton = (ImageView) findViewById(R.id.img_tbMain_hideMultiple);
        showPlayerText = (TextView) findViewById(R.id.lv_text_2);
    }


    public final void setupToolbarMenuClick() {
        // The toolbar image opens the main menu; showPopupMenu tells it apart from the action-mode
        // button by the view id.
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The first resume after onCreate only sets the flag; later resumes, such as returning
            // from the player, refresh the banner unless a search is open or storage was never
            // granted.
            if (!firstResumeDone) {
                firstResumeDone = true;
            } else if (!inSearch && storageGranted) {
                showCurrentVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rescans the device and tells all three adapters to redraw. It expects setupFolderLists to
     * have built the adapters, which happens only when the first scan found at least one folder.
     */
    public void onDataChanged() {
        loadVideoFolders();
        noVideoText.setVisibility(folderNames.isEmpty() ? View.VISIBLE : View.GONE);
        mainAdapter.notifyDataSetChanged();
        secondAdapter.notifyDataSetChanged();
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the two horizontal lists and the vertical list on the same folder name and count
     * lists, each with its own MainAdapter mode number, and routes their clicks to this activity.
     */
    public final void setupFolderLists() {
        try {
            // With no folders no adapters are made, the spinner is hidden and the empty-state text
            // is shown.
            if (folderNames == null || folderNames.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                noVideoText.setVisibility(View.VISIBLE);
                return;
            }
            noVideoText.setVisibility(View.GONE);
            mainAdapter = new MainAdapter(folderNames, folderCounts, this, 1);
            layoutManager1 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            mainList.setLayoutManager(layoutManager1);
            mainList.setAdapter(mainAdapter);
            mainAdapter.setItemClickListener(this);

            secondAdapter = new MainAdapter(folderNames, folderCounts, this, 0);
            layoutManager2 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            recyclerList1.setLayoutManager(layoutManager2);
            recyclerList1.setAdapter(secondAdapter);
            secondAdapter.setItemClickListener(this);

            folderAdapter = new MainAdapter(folderNames, folderCounts, this, 2);
            linearLayoutManager = new LinearLayoutManager(this);
            recyclerList2.setLayoutManager(linearLayoutManager);
            recyclerList2.setAdapter(folderAdapter);
            folderAdapter.setItemClickListener(this);

            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setupClickListeners() {
        try {
            // This text swaps the top layout for the full folder screen; onBackPressed swaps them
            // back.
            showPlayerText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    folderScreen.setVisibility(View.VISIBLE);
                    topLayout.setVisibility(View.GONE);
                    YoYo.with(Techniques.FadeIn).playOn(folderScreen);

                }
            });
            playerLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent;
                    // A running floating player service is stopped first, so only the full-screen
                    // player is playing.
                    if (isFloatingServiceRunning(HDMXPlayerMainActivity.this)) {
                        stopService(new Intent(HDMXPlayerMainActivity.this, HDMXPlayerFloatingService.class));
                    }
                    intent = new Intent(HDMXPlayerMainActivity.this, HDMXPlayerPlayer.class);
                    HDMXPlayerMainActivity.this.startActivity(intent);
                }
            });
            actionDeleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDeleteDialog("action", 0);
                }
            });
            actionCloseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    exitSelectionMode();
                }
            });
            actionMoreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });
            settingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        openSettingsFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs 3");
                    }
                }
            });
            privateFolderButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HDMXPlayerMainActivity.this.startActivity(new Intent(HDMXPlayerMainActivity.this, HDMXPlayerPrivateList.class));
                }
            });
            hideButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showLockDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 4");
        }
    }

    /**
     * Confirms locking all checked folders; either button ends selection mode.
     */
    public final void showLockDialog() {
        AlertDialog.Builder lockBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        lockBuilder.setTitle(R.string.lock_conform);
        lockBuilder.setMessage(R.string.lock_conform_desc);
        lockBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // splitVideosByStorage uses selectedPaths, so it must run before exitSelectionMode
                // clears that list.
                splitVideosByStorage();
                exitSelectionMode();
            }
        });
        lockBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                actionDialog.dismiss();
                exitSelectionMode();
            }
        });
        actionDialog = lockBuilder.create();
        actionDialog.show();
    }

    /**
     * Turns the checked folders into their videos, splits them by volume, and locks card videos
     * through the document tree and the rest through java.io renames.
     */
    public final void splitVideosByStorage() {
        try {
            hiddenVideos.clear();
            int i = 0, j = 0, k;
            // replaces each selected folder path with its last path segment
            for (k = 0; k < selectedPaths.size(); ++k) {
                // Tracing two paths "a/x" and "b/y": each pass appends the last segment and
                // removes the item at k, and k steps back while i is below the size, so the list
                // ends as "x","y". With one path "a/x" it ends as "x".
                i = i + 1;
                selectedPaths.add(selectedPaths.get(k).substring(selectedPaths.get(k).lastIndexOf("/") + 1));
                selectedPaths.remove(k);
                if (i < selectedPaths.size()) k = k - 1;
            }
            for (k = 0; k < allVideos.size(); ++k) {
                // Videos are matched by folder name alone, so every scanned folder sharing a
                // checked folder's name is included too.
                if (selectedPaths.contains(allVideos.get(k).getFolder())) {
                    hiddenVideos.add(allVideos.get(k));
                }
            }
            // Both lists are refilled for this run; primaryVideos must hold the card videos
            // because onUriGranted locks that list after a grant.
            if (externalVideos != null && primaryVideos != null) {
                primaryVideos.clear();
                externalVideos.clear();
            }
            for (k = j; k < hiddenVideos.size(); ++k) {
                // A video whose volume id equals primaryStorageId goes to the card list; all
                // others, including those on internal storage, go to the java.io list.
                if (getStorageIdOf(hiddenVideos.get(k).getPath()).equalsIgnoreCase(primaryStorageId)) {
                    primaryVideos.add(hiddenVideos.get(k));
                } else {
                    externalVideos.add(hiddenVideos.get(k));
                }
            }
            if (primaryVideos != null && !primaryVideos.isEmpty()) {
                lockPrimaryVideos(primaryVideos);
            }
            if (externalVideos != null && !externalVideos.isEmpty()) {
                lockExternalVideos(externalVideos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 5");
        }
    }

    /**
     * Locks one folder's videos, choosing the route from selectedFolderPath, which
     * loadFolderVideos set just before.
     */
    public final void lockVideosByStorage(ArrayList<VideoFile> folderVideos) {
        try {
            if (getStorageIdOf(selectedFolderPath).equalsIgnoreCase(primaryStorageId)) {
                if (!(folderVideos == null || primaryVideos == null)) {
                    // Card videos are copied into primaryVideos, because that list is what
                    // onUriGranted locks if a grant has to be asked for first.
                    primaryVideos.clear();
                    primaryVideos.addAll(folderVideos);
                }
                lockPrimaryVideos(folderVideos);
                return;
            }
            lockExternalVideos(folderVideos);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 30");
        }
    }

    /**
     * Uses the first persisted tree grant when it matches the stored card URI; with no grants at
     * all it parks a pending move and shows the card hint.
     */
    public final void lockPrimaryVideos(ArrayList<VideoFile> videos) {
        try {
            List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
            if (permissions.size() > 0) {
                if (hasMatchingUriPermission(permissions)) {
                    lockVideosWithUri(videos, permissions.get(0).getUri());
                    return;
                }
                // A grant that exists but does not match the stored URI ends here without locking
                // or asking.
                return;
            }
            pendingDelete = pendingRename = false;
            pendingMove = true;
            showSdCardHintDialog();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 32");
        }
    }

    /**
     * Walks from the tree root down to each video's document and renames it through lockFile; the
     * item id must parse as an int.
     */
    public final void lockVideosWithUri(ArrayList<VideoFile> videos, Uri treeUri) {
        DocumentFile dir;
        for (int i = 0; i < videos.size(); i++) {
            try {
                dir = DocumentFile.fromTreeUri(this, treeUri);
                File videoFile = new File(videos.get(i).getPath());
                int itemId = Integer.parseInt(videos.get(i).getId());
                String[] parts = videoFile.getPath().split("\\/");
                // the first path segments belong to the storage root
                for (int p = 3; p < parts.length; p++) {
                    if (dir != null) dir = dir.findFile(parts[p]);
                }
                if (dir != null) {
                    lockFile(new File(videos.get(i).getPath()), dir, videos.get(i).getPath(), itemId);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                AppUtils.showToast(this, "Some Error Occurs 33");
                return;
            }
        }
    }

    /**
     * Renames the document to the dot-prefixed form of its file name, then rescans the old path,
     * appends an entry to the stored private list and reloads the folders.
     */
    public final void lockFile(File videoFile, DocumentFile dir, String videoPath, int itemId) {
        try {
            // For "/storage/ABCD-1234/Movies/a.mp4" the locked path becomes
            // "/storage/ABCD-1234/Movies/.a.mp4", and the document is renamed to ".a.mp4".
            File file = new File(videoFile.getParent(), "." + videoFile.getName());
            lockedPath = file.getPath();
            String dotName = lockedPath.substring(lockedPath.lastIndexOf("/") + 1);
            if (dir.renameTo(dotName)) {
                mediaScanner.scanFile(videoPath, this);
                VideoItem entry = new VideoItem();
                entry.setId(itemId);
                entry.setPath(lockedPath);
                entry.setName(new File(lockedPath).getName());


                // The stored list is read fresh from settingsStore, so the new entry is appended
                // to what is saved rather than to earlier in-memory entries.
                lockedEntries.clear();
                lockedEntries = settingsStore.getPrivateVideos();
                lockedEntries.add(entry);
                settingsStore.savePrivateVideos(lockedEntries);

                AppUtils.showSnackbar(this, mainList, "Folder is locked");
                onDataChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 34");
        }
    }

    /**
     * Hides each video with a java.io rename and records it in the stored private list; the
     * snackbar and rescan happen once per video.
     */
    public final void lockExternalVideos(ArrayList<VideoFile> videos) {
        for (int i = 0; i < videos.size(); i++) {
            try {
                if (hideFile(new File(videos.get(i).getPath()))) {
                    mediaScanner.scanFile(videos.get(i).getPath(), this);
                    VideoItem entry = new VideoItem();
                    entry.setId(Long.parseLong(videos.get(i).getId()));
                    // lockedPath was set by the hideFile call in the condition just above, so the
                    // entry records the new dot-prefixed path.
                    entry.setPath(lockedPath);
                    entry.setName(new File(lockedPath).getName());

                    lockedEntries.clear();
                    lockedEntries = settingsStore.getPrivateVideos();
                    lockedEntries.add(entry);
                    settingsStore.savePrivateVideos(lockedEntries);
                    AppUtils.showSnackbar(this, mainList, "Folder is locked");
                    onDataChanged();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                AppUtils.showToast(this, "Some Error Occurs 31");
                return;
            }
        }
    }

    // hides a file by renaming it to a dot-prefixed name
    public boolean hideFile(File file) {
        File hiddenFile = null;
        try {
            if (file.exists()) {
                String parent = file.getParent();
                String name = file.getName();
                hiddenFile = new File(parent, "." + name);
                try {
                    // lockedPath is written before the rename runs, so callers read it only after
                    // hideFile returned true.
                    lockedPath = hiddenFile.getPath();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(this, "Some Error Occurs 35");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 36");
        }
        // The result is whatever File.renameTo returns.
        return file.renameTo(hiddenFile);
    }

    /**
     * Returns the id of the first entry whose path equals the given path, narrowed to int, or 0
     * when none matches.
     */
    public int getLockedEntryValue(ArrayList<VideoItem> entries, String path) {
        for (VideoItem entry : entries) {
            if (entry.getPath().equals(path)) {
                return (int) entry.getId();
            }
        }
        return 0;
    }

    /**
     * Deletes either every checked folder ("action") or the folder at position ("Bottom"), then
     * leaves selection mode in both cases.
     */
    @SuppressLint("WrongConstant")
    public final void deleteSelectedItems(String from, int position) {
        try {
            // Clearing here means each delete request starts a fresh batch of folders waiting for
            // a card grant.
            pendingPaths.clear();
            if (from.equalsIgnoreCase("action")) {
                if (selectedPaths.isEmpty()) {
                    Toast.makeText(this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
                } else {
                    for (int i = 0; i < selectedPaths.size(); i++) {
                        deleteVideoFile(selectedPaths.get(i));
                    }
                }

            } else if (from.equalsIgnoreCase("Bottom")) {
                deleteVideoFile(folderPaths.get(position));
            }
            exitSelectionMode();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 6");
        }
    }

    /**
     * Card folders go through the document tree; all others are walked with java.io and followed
     * by a rescan.
     */
    public final void deleteVideoFile(String folderPath) {
        try {
            if (getStorageIdOf(folderPath).equalsIgnoreCase(primaryStorageId)) {
                deleteWithDocumentAccess(folderPath);
                return;
            }
            try {
                deleteRecursively(new File(folderPath));
                onDataChanged();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 7");
        }
    }

    /**
     * Deletes through the first persisted grant when it matches the stored URI; otherwise parks
     * the folder for deletion after the grant.
     */
    public final void deleteWithDocumentAccess(String folderPath) {
        try {
            pendingPath = folderPath;
            List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
            if (permissions.size() > 0) {
                if (hasMatchingUriPermission(permissions)) {
                    deleteFolderViaDocument(this, permissions.get(0).getUri(), pendingPath);
                    return;
                }
                return;
            }
            // Kept so onUriGranted can delete every waiting folder after the picker returns, which
            // is asked for once.
            pendingPaths.add(folderPath);
            pendingMove = pendingRename = false;
            pendingDelete = true;
            // With several checked card folders only the first parks the hint dialog, so the user
            // picks the tree once for the whole batch.
            if (pendingPaths.size() == 1) showSdCardHintDialog();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 8");
        }
    }

    /**
     * Only the first persisted grant is compared, as text, with the URI that persistUriPermission
     * saved.
     */
    public boolean hasMatchingUriPermission(List<UriPermission> permissions) {
        return permissions.get(0).getUri().toString().equals(settingsStore.getSdCardUri());
    }

    /**
     * The dialog asks before opening the tree picker; Yes opens it, and Cancel drops selection
     * mode and shows "Failed".
     */
    public final void showSdCardHintDialog() {
        View view = getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
        AlertDialog.Builder hintBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        TextView yesBtn = (TextView) view.findViewById(R.id.tv_sdcard_hint_yes);
        TextView cancelBtn = (TextView) view.findViewById(R.id.tv_sdcard_hint_cancel);
        hintBuilder.setView(view);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTreePicker();
                hintDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            public void onClick(View v) {
                hintDialog.dismiss();
                exitSelectionMode();
                Toast.makeText(HDMXPlayerMainActivity.this, "Failed", Toast.LENGTH_SHORT).show();
            }
        });
        hintDialog = hintBuilder.create();
        hintDialog.show();
    }

    public final void openTreePicker() {
        try {
            // Request code 99 is the one that onActivityResult checks for.
            startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 99);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 9");
        }
    }

    /**
     * Builds either the main menu or the action-mode menu, attached to the tapped view.
     */
    public final void showPopupMenu(View source) {
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenu), source);
        try {
            // Reflection finds the private popup helper in the platform PopupMenu and calls
            // setForceShowIcon(true) so menu icons appear; if any step throws, the menu still
            // shows, without icons.
            for (Field field : popup.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class.forName(menuPopupHelper.getClass().getName()).getMethod("setForceShowIcon", boolean.class).invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        // The toolbar image gets the main menu; any other source, here the action-mode more
        // button, gets the action menu.
        if (source.getId() == R.id.img_toolbar_main) {
            inflater.inflate(R.menu.hdmxplayermenu_main, popup.getMenu());
        } else {
            inflater.inflate(R.menu.hdmxplayermenu_action, popup.getMenu());
        }
        popup.show();
    }

    /**
     * Switches the toolbar to action mode and redraws the adapters so they can show check boxes;
     * with no folders it only shows a toast.
     */
    public final void enterSelectionMode() {
        try {
            if (folderCounts.isEmpty()) {
                AppUtils.showToast(this, "No Folder Available");
                return;
            }
            selectionMode = true;
            actionBarLayout.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.GONE);
            mainAdapter.notifyDataSetChanged();
            secondAdapter.notifyDataSetChanged();
            folderAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    /**
     * Resets the count, label, toolbars and selectedPaths together so the selection state and the
     * drawn rows stay in step.
     */
    public void exitSelectionMode() {
        selectedCount = 0;
        selectionMode = false;
        selectedText.setText(R.string.zero_item);
        toolbarLayout.setVisibility(View.VISIBLE);
        actionBarLayout.setVisibility(View.GONE);
        selectedPaths.clear();
        mainAdapter.notifyDataSetChanged();
        secondAdapter.notifyDataSetChanged();
        folderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, int position) {
        try {
            Intent intent;
            // The row's more button opens the options sheet with the position and folder name, and
            // the sheet's choice comes back through onSheetAction.
            if (view.getId() == R.id.img_row_more) {
                ItemOptionsSheet bottomSheet = new ItemOptionsSheet();
                Bundle bundle = new Bundle();
                bundle.putInt("pos", position);
                bundle.putString("name_file", this.folderNames.get(position));
                bottomSheet.setArguments(bundle);
                bottomSheet.show(HDMXPlayerMainActivity.this.getSupportFragmentManager(), "exampleBottomSheet");
            } else if (view.getId() == R.id.cv_roe_main) {
                exitSelectionMode();
                try {
                    String folderName = this.folderNames.get(position);
                    intent = new Intent(this, HDMXPlayerVideoList.class);
                    intent.putExtra("FROM", "main_page");
                    intent.putExtra("mName", folderName);
                    // The counter runs 1, 2, 3 on the first three opens; on the fourth it is 3, so
                    // it resets and the list opens through the ad, giving one ad per four folder
                    // opens.
                    if (adCounter==3){
                        adCounter=0;
                        HDMXPlayerMyAppClass.showAdThenStart(this, intent);
                    }else{
                        adCounter++;
                        startActivity(intent);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else if (view.getId() == R.id.cv_row_videoList) {
                intent = new Intent(this, HDMXPlayerPlayer.class);
                intent.putExtra("FROM", "main_search");
                intent.putExtra("video_url_search", searchResults.get(position).getPath());
                HDMXPlayerMyAppClass.startActivityWithAd(this, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 16");
        }
    }

    /**
     * Any long press on a row only enters selection mode; the row is not checked by this call.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        enterSelectionMode();
    }

    @Override
    public void onSheetAction(String action, int postion) {
        try {
            if (action.equalsIgnoreCase("for_hide")) {
                showLockConfirm(postion);
            } else if (action.equalsIgnoreCase("properties_main")) {
                showFolderProperties(postion);
            } else if (action.equalsIgnoreCase("rename_main")) {
                showRenameDialog(postion, getFolderName(postion));
            } else {

                if (action.equalsIgnoreCase("delete_main")) {
                    deleteBottomItem(postion);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            AppUtils.showToast(this, "Some Error Occurs 19");
        }
    }

    /**
     * Adds up the sizes of every scanned video whose folder name matches this folder, ignoring
     * case, and shows them with the folder's path and count.
     */
    public final void showFolderProperties(int postion) {
        long size = 0;
        for (VideoFile video : allVideos) {
            if (video.getFolder().equalsIgnoreCase(folderNames.get(postion))) {
                size += video.getSize();
            }
        }
        AlertDialog.Builder propertiesBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        propertiesBuilder.setTitle(folderNames.get(postion));
        propertiesBuilder.setMessage("Location: " + folderPaths.get(postion) + "\nVideos: " + folderCounts.get(postion)
                + "\nSize: " + Formatter.formatFileSize(this, size));
        propertiesBuilder.setPositiveButton(R.string.ok, null);
        propertiesBuilder.create().show();
    }

    /** The videos of the checked folders, matched by folder name as the folder list groups them. */
    public final ArrayList<VideoFile> getSelectedVideos() {
        ArrayList<VideoFile> videos = new ArrayList<>();
        for (VideoFile video : allVideos) {
            for (String path : selectedPaths) {
                if (new File(path).getName().equalsIgnoreCase(video.getFolder())) {
                    videos.add(video);
                    // The break stops a video from being added twice when two checked paths end in
                    // the same folder name.
                    break;
                }
            }
        }
        return videos;
    }

    /**
     * Confirms locking the single folder picked from the options sheet; OK runs loadFolderVideos
     * for that position.
     */
    public final void showLockConfirm(int position) {
        try {
            AlertDialog.Builder lockBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            lockBuilder.setTitle(R.string.lock_conform);
            lockBuilder.setMessage(R.string.lock_conform_desc);
            lockBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    loadFolderVideos(position);
                }
            });
            lockBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    actionDialog.dismiss();
                }
            });
            actionDialog = lockBuilder.create();
            actionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();

            AppUtils.showToast(this, "Some Error Occurs 29");
        }
    }

    /**
     * Gathers the scanned videos of the folder at position, drops any whose file is gone, and
     * passes the rest on to be locked.
     */
    public final void loadFolderVideos(int position) {
        try {
            folderVideos.clear();
            String folderName = getFolderName(position);
            if (!(allVideos == null || allVideos.isEmpty() || folderName.isEmpty())) {
                int i;

                for (i = 0; i < allVideos.size(); i++) {
                    if (folderName.equalsIgnoreCase(allVideos.get(i).getFolder())) {

                        folderVideos.add(allVideos.get(i));
                        File folderFile = new File(allVideos.get(i).getPath());
                        // Each match overwrites selectedFolderPath, so it ends as the parent
                        // directory of the last matching video; with no match it keeps its earlier
                        // value.
                        selectedFolderPath = String.valueOf(folderFile.getParentFile());
                    }
                }
                // Stepping i back after each removal keeps the next item from being skipped when
                // the list shifts left.
                for (i = 0; i < folderVideos.size(); i++) {
                    if (!new File(folderVideos.get(i).getPath()).exists()) {
                        folderVideos.remove(i);
                        i = i - 1;
                    }
                }
            }
            lockVideosByStorage(folderVideos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new File is a sibling of the old one named name, and the result is that of
     * File.renameTo; renamedFile is kept for the scan that follows.
     */
    public final boolean renameFile(String path, String name) {
        File folder = new File(path);
        if (folder.exists()) {
            this.renamedFile = new File(folder.getParent(), name);
        }
        return folder.renameTo(this.renamedFile);
    }

    public final void showSdCardHint() {

        showSdCardHintDialog();
    }

    /**
     * Renames a card folder through the stored tree URI, or parks the old path and new name for
     * onUriGranted and shows the card hint.
     */
    public final void renameItem(String path, String name) {
        try {
            pendingOldPath = path;
            pendingName = name;
            if (hasPersistedUriPermission()) {
                renameWithDocument(Uri.parse(settingsStore.getSdCardUri()), path, name);
                return;
            }
            pendingMove = pendingDelete = false;
            pendingRename = true;
            showSdCardHint();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 23");
        }
    }

    public final void deleteBottomItem(int position) {
        showDeleteDialog("Bottom", position);
    }

    /**
     * One confirmation dialog serves both callers; from and position pass through unchanged to
     * deleteSelectedItems.
     */
    public final void showDeleteDialog(final String from, final int position) {
        try {
            AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            deleteBuilder.setTitle(R.string.delete_dialog);
            deleteBuilder.setMessage(R.string.delete_message);
            deleteBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteSelectedItems(from, position);
                }
            });
            deleteBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    exitSelectionMode();
                }
            });
            deleteBuilder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * java.io rename for folders off the card; on success it rescans the new path and reloads
     * after a pause.
     */
    public final void renameFolder(String path, String name) {
        if (renameFile(path, name)) {
            mediaScanner.scanFile(this.renamedFile.getAbsolutePath(), this);
            progressBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
            return;
        }
        AppUtils.showSnackbar(this, this.mainList, "Some error occurs 28");
    }

    public void refreshAfterRename() {
        try {
            // The reload runs one second later on the main thread, with the spinner shown until
            // then.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    onDataChanged();
                    progressBar.setVisibility(View.GONE);
                    AppUtils.showSnackbar(HDMXPlayerMainActivity.this, mainList, "Folder is Renamed");
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 27");
        }
    }

    /**
     * Same volume test as delete and lock: card paths use the document route, all others a java.io
     * rename.
     */
    public final void renameItemByStorage(String folderPath, String newName) {
        try {
            if (getStorageIdOf(folderPath).equalsIgnoreCase(primaryStorageId)) {
                renameItem(folderPath, newName);
            } else {
                renameFolder(folderPath, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 22");
        }
    }

    /**
     * Walks the granted tree to the folder with the same index-3 path walk as lockVideosWithUri,
     * then renames the found document.
     */
    public final void renameWithDocument(Uri treeUri, String folderPath, String name) {
        try {
            DocumentFile dir = DocumentFile.fromTreeUri(this, treeUri);
            String[] parts = new File(folderPath).getPath().split("\\/");
            for (int p = 3; p < parts.length; p++) {
                if (dir != null) dir = dir.findFile(parts[p]);
            }
            if (dir != null) {
                renameDocument(dir, folderPath, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 24");
        }
    }

    /**
     * buildRenamedFile sets renamedFile before the rename, so the scan after a successful rename
     * uses the new path.
     */
    public final void renameDocument(DocumentFile dir, String oldPath, String newName) {
        try {
            File folder = buildRenamedFile(dir, oldPath, newName);
            if (dir.renameTo(folder.getName())) {
                mediaScanner.scanFile(this.renamedFile.getAbsolutePath(), this);
                progressBar.setVisibility(View.VISIBLE);
                refreshAfterRename();
                return;
            }
            AppUtils.showSnackbar(this, mainList, "some Error occurs 25");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 26");
        }
    }

    /**
     * The target keeps the old parent directory and takes newName, for example "/storage/X/Movies"
     * with "Films" gives "/storage/X/Films".
     */
    public final File buildRenamedFile(DocumentFile oldDir, String oldPath, String newName) {
        this.renamedFile = new File(new File(oldPath).getParent(), newName);
        return this.renamedFile;
    }

    /**
     * Offers an edit box prefilled with the current folder name; Rename passes the text and
     * position to renameFolderAt.
     */
    public final void showRenameDialog(final int position, String oldName) {
        try {
            AlertDialog.Builder renameBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            EditText editText = new EditText(this);
            editText.setText(oldName);
            renameBuilder.setView(editText);
            renameBuilder.setTitle("Rename to");
            renameBuilder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    renameFolderAt(editText.getText().toString(), position);
                }
            });
            renameBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @SuppressLint("WrongConstant")
                public void onClick(DialogInterface dialog, int id) {
                    Toast.makeText(HDMXPlayerMainActivity.this, "Cancel", Toast.LENGTH_SHORT).show();
                }
            });
            renameBuilder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 20");
        }
    }

    public final void renameFolderAt(String newName, int position) {
        try {
            String path = folderPaths.get(position);
            String oldName = new File(folderPaths.get(position)).getName();
            // A blank name, or one equal to the old name ignoring case, is ignored, so renaming
            // "Movies" to "movies" does nothing.
            if (newName.trim().length() != 0 && !newName.equalsIgnoreCase(oldName)) {
                renameItemByStorage(path, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 21");
        }
    }

    /**
     * A grant of write creates the hidden folder; a grant of read rebuilds the whole screen
     * through reinitAfterPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == storageRequestCode) {
                for (String permission : permissions) {
                    // The rationale bar is shown once for each requested permission the platform
                    // says still needs explaining.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)) {
                        showPermissionSnackbar();
                    }
                }
                // Indexes follow the order in requestStoragePermissions:
                // [0] is write, [1] is read. If the request is interrupted and grantResults is
                // empty, the index throws and the catch shows the error toast.
                if (requestCode == storageRequestCode && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createHiddenDirectory();
                }
                if (requestCode == storageRequestCode && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    storageGranted = true;
                    reinitAfterPermission();
                }
                return;
            }
            // Only results with a different request code reach this count, and the bar is shown on
            // the first of them.
            permissionDenyCount++;
            if (permissionDenyCount == 1) {
                showPermissionSnackbar();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Keeps a bar with OK on screen that asks for the storage permissions again.
     */
    @SuppressLint({"WrongConstant"})
    public final void showPermissionSnackbar() {
        try {
            // The bar stays until OK is tapped.
            Snackbar snackbar = Snackbar.make(containerLayout, R.string.req_perm, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("OK", new View.OnClickListener() {
                public void onClick(View v) {
                    requestStoragePermissions();
                }
            });
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * inSearch stops onResume from redrawing the banner while the search bar is open.
     */
    public final void showSearchBar() {
        try {
            inSearch = true;
            searchEdit.requestFocus();
            toolbarLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            playerLayout.setVisibility(View.GONE);
            playerHintText.setVisibility(View.VISIBLE);
            AppUtils.showKeyboard(this, searchEdit);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 15");
        }
    }

    public final void closeSearch() {
        inSearch = false;
        // This runs before the lists are made visible again, so any filter pass it sets off is
        // undone by the visibility changes below.
        searchEdit.setText("");
        if (searchResults != null) {
            searchResults.clear();
        }
        mainList.setVisibility(View.VISIBLE);
        recyclerList1.setVisibility(View.VISIBLE);
        recyclerList2.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        searchList.setVisibility(View.GONE);
        AppUtils.hideKeyboard(this);
        if (hasPlayingVideo) {
            playerLayout.setVisibility(View.VISIBLE);
            playerHintText.setVisibility(View.VISIBLE);
        }
        // After the first resume the banner is recomputed, since searching hid it.
        if (firstResumeDone) {
            showCurrentVideo();
        }
    }

    /**
     * Builds a new result list and adapter on every change, keeping videos whose title contains
     * the query ignoring case; the folder lists and banner are hidden while results show.
     */
    public final void filterVideos(String query) {
        searchResults = new ArrayList<>();
        int i = 0;
        try {
            while (i < allVideos.size()) {
                // For query "Cat" a title "my cat video" matches because both sides are
                // lower-cased before the contains test.
                if (allVideos.get(i).getTitle().toLowerCase().contains(query.toLowerCase())) {
                    searchResults.add(allVideos.get(i));
                }
                i++;
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 14");
        }
        layoutManager1 = new LinearLayoutManager(this);
        layoutManager2 = new LinearLayoutManager(this);
        searchAdapter = new SearchAdapter(searchResults, this);
        searchList.setVisibility(View.VISIBLE);
        playerLayout.setVisibility(View.GONE);
        playerHintText.setVisibility(View.GONE);
        mainList.setVisibility(View.GONE);
        recyclerList1.setVisibility(View.GONE);
        recyclerList2.setVisibility(View.GONE);
        searchList.setAdapter(this.searchAdapter);
        searchList.setLayoutManager(layoutManager1);
        searchAdapter.setItemClickListener(this);
    }

    public final String getFolderName(int position) {
        return folderNames.get(position);
    }

    /**
     * True only when at least one grant is persisted and the first one equals the stored card URI.
     */
    public final boolean hasPersistedUriPermission() {
        List<UriPermission> permissionList = getContentResolver().getPersistedUriPermissions();
        return permissionList.size() > 0 && hasMatchingUriPermission(permissionList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 99 is the tree picker started in openTreePicker.
        if (resultCode == RESULT_OK) {
            // A tree that is not on the card shows a hint and reopens the picker, repeating until
            // the user picks the card or cancels.
            if (requestCode == 99) {
                if (intent != null) {
                    Uri treeUri = intent.getData();
                    if (treeUri != null) {
                        if (!sdCardChecker.isSdCardUri(treeUri)) {
                            AppUtils.showSnackbar(this, mainList, "Please select SDCARD");
                            openTreePicker();
                        } else {
                            // The URI is stored before onUriGranted runs, because the rename
                            // branch there reads it back from settingsStore.
                            persistUriPermission(intent);
                            onUriGranted(treeUri);
                        }
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 23 && requestCode == 100) {
            Settings.System.canWrite(this);
        }
    }

    /**
     * Saves the tree URI string for later matching and takes read and write grants that survive
     * restarts.
     */
    @SuppressLint("WrongConstant")
    public final void persistUriPermission(Intent intent) {
        try {
            Uri treeUri = intent.getData();
            settingsStore.setSdCardUri(treeUri.toString());
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 38");
        }
    }

    /**
     * Only one parked action is resumed per grant, in the priority move, then delete, then rename.
     * Each flag is cleared before its action runs, and each request clears the other two, so
     * the grant runs the last one asked for.
     */
    public final void onUriGranted(Uri treeUri) {
        if (pendingMove) {
            pendingMove = false;
            lockVideosWithUri(primaryVideos, treeUri);
        } else if (pendingDelete) {
            pendingDelete = false;
            for (String path : pendingPaths) deleteFolderViaDocument(this, treeUri, path);
        } else if (pendingRename) {
            pendingRename = false;
            // The URI is read back from settingsStore, which persistUriPermission has just set to
            // this same tree.
            renameWithDocument(Uri.parse(settingsStore.getSdCardUri()), pendingOldPath, pendingName);
        }
    }

    /**
     * Returns the third segment of the canonical parent path, which is the volume id on a card,
     * and keeps it in parentName.
     */
    public String getStorageIdOf(String path) {
        try {
            File file = new File(path);
            // For "/storage/emulated/0/Movies/a.mp4" the parent splits to "", "storage",
            // "emulated", ... giving "emulated"; for "/storage/ABCD-1234/Movies" it gives
            // "ABCD-1234". On an IOException the value from the previous call is returned.
            this.parentName = file.getCanonicalFile().getParent().split(Pattern.quote("/"))[2];
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return parentName;
    }

    /**
     * Collects the roots of app storage volumes that are removable, or that the SECONDARY_STORAGE
     * variable names.
     */
    public static String[] getExternalStorageRoots(Context context) {
        String sdcard = System.getenv("SECONDARY_STORAGE");
        List<String> result = new ArrayList<>();
        for (File f : context.getExternalFilesDirs(null)) {
            long removable;
            // "/storage/ABCD-1234/Android/data/pkg/files" split on "/Android" leaves
            // "/storage/ABCD-1234" in parts[0].
            String[] parts = f.getPath().split("/Android");
            if (Build.VERSION.SDK_INT >= 21) {
                // The removable check needs API 21, so earlier versions rely only on the
                // environment variable.
                removable = Environment.isExternalStorageRemovable(f) ? 1 : 0;
            } else {
                removable = 0;
            }
            if ((removable != 0) || (sdcard != null && sdcard.contains(parts[0]))) {
                result.add(parts[0]);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Walks the tree depth first; each file removed is rescanned and all three adapters are
     * redrawn.
     */
    public final void deleteRecursively(File file) throws IOException {
        try {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            } else if (file.delete()) {
                mediaScanner.scanFile(file.getAbsolutePath(), this);
                mainAdapter.setSelectedPaths(selectedPaths);
                mainAdapter.notifyDataSetChanged();
                secondAdapter.setSelectedPaths(selectedPaths);
                secondAdapter.notifyDataSetChanged();
                folderAdapter.setSelectedPaths(selectedPaths);
                folderAdapter.notifyDataSetChanged();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks through the running services for one whose class name equals the floating service
     * class.
     */
    @SuppressLint({"WrongConstant"})
    public final boolean isFloatingServiceRunning(Context context) {
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (HDMXPlayerFloatingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the tree to the folder's document and deletes it, then hands the adapters the current
     * selection and redraws them.
     */
    @SuppressLint("WrongConstant")
    public void deleteFolderViaDocument(Context context, Uri treeUri, String folderPath) {
        try {
            DocumentFile dir = DocumentFile.fromTreeUri(context, treeUri);
            String[] parts = new File(folderPath).getPath().split("\\/");
            for (int p = 3; p < parts.length; p++) {
                if (dir != null) dir = dir.findFile(parts[p]);
            }
            if (dir != null) {
                if (dir.delete()) {
                    // The count in this toast is the size of selectedPaths at the time, not a
                    // count of deleted documents.
                    Toast.makeText(this, selectedPaths.size() + " Video Is Deleted", Toast.LENGTH_SHORT).show();

                }
                mainAdapter.setSelectedPaths(this.selectedPaths);
                mainAdapter.notifyDataSetChanged();
                secondAdapter.setSelectedPaths(this.selectedPaths);
                secondAdapter.notifyDataSetChanged();
                folderAdapter.setSelectedPaths(this.selectedPaths);
                folderAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void showGenericError() {

        AppUtils.showToast(this, "Some error occur");
    }

    /**
     * For a count of 2 the label reads "2  items selected"; zero uses the string resource instead.
     */
    public void updateSelectedCount(int count) {
        if (count == 0) {
            try {
                selectedText.setText(R.string.zero_item);
                return;
            } catch (Exception e) {
                e.printStackTrace();

                AppUtils.showToast(this, "Some Error Occurs 11");
                return;
            }
        }
        selectedText.setText(MessageFormat.format("{0}  items selected", count));
    }

    /**
     * Checking a box adds the folder's full path and unchecking removes one copy of it, keeping
     * selectedCount equal to the number of checks.
     */
    public void toggleSelection(View view, int position) {
        try {
            CheckBox checkbox = (CheckBox) view;
            if (checkbox.isChecked()) {

                selectedPaths.add(folderPaths.get(position));
                selectedCount++;
                updateSelectedCount(selectedCount);

            } else {
                selectedPaths.remove(folderPaths.get(position));
                selectedCount--;
                updateSelectedCount(selectedCount);
            }
        } catch (Exception e) {
            e.printStackTrace();

            AppUtils.showToast(this, "Some Error Occurs 10");
        }
    }

    /**
     * Handles both popup menus; returning false for an unknown id leaves the item to other
     * handlers.
     */
    @Override
    @SuppressLint("WrongConstant")
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_list_action_share:
                ArrayList<String> paths = new ArrayList<>();
                // Share and properties both act on every video in the checked folders, as found by
                // getSelectedVideos.
                for (VideoFile video : getSelectedVideos()) {
                    paths.add(video.getPath());
                }
                HDMXPlayerVideoList.shareFiles(this, paths);
                break;
            case R.id.action_list_action_properties:
                long size = 0;
                ArrayList<VideoFile> videos = getSelectedVideos();
                for (VideoFile video : videos) {
                    size += video.getSize();
                }
                AlertDialog.Builder propertiesBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                propertiesBuilder.setTitle(item.getTitle());
                propertiesBuilder.setMessage("Folders: " + selectedPaths.size() + "\nVideos: " + videos.size()
                        + "\nSize: " + Formatter.formatFileSize(this, size));
                propertiesBuilder.setPositiveButton(R.string.ok, null);
                propertiesBuilder.create().show();
                break;

            case R.id.more_apps:
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/developer?id=" + DeveloperInfo.developerId)));
                break;
            case R.id.privacy_policy:
                if (NetworkUtils.isOnline(HDMXPlayerMainActivity.this)) {
                    startActivity(new Intent(getApplicationContext(), PrivacyPolicyActivity.class));
                } else {
                    Toast.makeText(HDMXPlayerMainActivity.this, "No Internet Connection..",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_main_settings:
                try {
                    openSettingsFragment();
                } catch (Exception e) {
                    e.printStackTrace();

                    AppUtils.showToast(this, "Some Error Occurs 37");
                }
                // Settings returns here, skipping the shared return below, with the same true
                // result.
                return true;
            case R.id.action_main_:
                enterSelectionMode();
                break;
            case R.id.rate:
                try {
                    // The store app link is tried first; with no app to handle it the web page
                    // opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.share:
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = "Best Android HD Video Player" +
                            "\nHD Video Player is one of the most flexible and customizable video player available on Play Store" +
                            "\nhttps://play.google.com/store/apps/details?id=" + this.getPackageName();
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Share Via:"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The settings fragment replaces the main container and is put on the back stack, so
     * onBackPressed pops it before anything else.
     */
    public final void openSettingsFragment() {
        try {
            SettingsFragment settingsFragment = new SettingsFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.rl_container_main, settingsFragment);
            ft.addToBackStack("");
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }


    /**
     * Fetches the app's store page on a background thread, reads the text beside "Current
     * Version", and offers an update when it differs from the installed version name.
     */
    @SuppressLint("StaticFieldLeak")
    public class VersionCheckTask extends AsyncTask<Void, String, String> {

        @Override
        public String doInBackground(Void... params) {

            String newVersion = null;
            try {

                Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + HDMXPlayerMainActivity.this.getPackageName() + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                if (document != null) {
                    // Every sibling of every element holding the label overwrites newVersion, so
                    // the text of the last sibling visited wins.
                    Elements element = document.getElementsContainingOwnText("Current Version");
                    for (Element ele : element) {
                        if (ele.siblingElements() != null) {
                            Elements sibElemets = ele.siblingElements();
                            for (Element sibElemet : sibElemets) {
                                newVersion = sibElemet.text();
                            }
                        }
                    }
                }


            } catch (IOException e) {
                e.printStackTrace();

            }

            // Stays null when the page could not be loaded or no label was found.
            return newVersion;
        }

        @Override
        public void onPostExecute(String playstoreVersion) {
            super.onPostExecute(playstoreVersion);
            Log.e("checkversion", "onPostExecute: " + playstoreVersion);

            try {
                // Any difference in text shows the dialog, including a different format of the
                // same version.
                String installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // The installed version is compared as plain text. A null result throws here, the
                // catch swallows it, and no dialog is shown.
                if (!playstoreVersion.equals(installedVersion)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(HDMXPlayerMainActivity.this, R.style.MyDialogTheme);
                    dialog.setTitle("Update Is Available");
                    dialog.setCancelable(true);
                    dialog.setMessage("HD MX Player Update is Available. Update App And \nEnjoy New Features!");
                    dialog.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Uri uri = Uri.parse("market://details?id=" + HDMXPlayerMainActivity.this.getPackageName());
                            Intent marketIntent = new Intent("android.intent.action.VIEW", uri);
                            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                            marketIntent.addFlags(flags);
                            try {
                                startActivity(marketIntent);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + HDMXPlayerMainActivity.this.getPackageName())));
                            }
                        }
                    });


                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {


                            dialogInterface.dismiss();


                        }
                    });
                    dialog.show();
                }
                Log.e("update", "Current version " + installedVersion + "playstore version " + playstoreVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Back closes the folder screen first, then pops a settings fragment, and only then shows the
     * rate and exit dialog.
     */
    @Override
    public void onBackPressed() {
        try {
            if (folderScreen.getVisibility() == View.VISIBLE) {
                folderScreen.setVisibility(View.GONE);
                topLayout.setVisibility(View.VISIBLE);

            } else {
                if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {

                    exitDialog = new Dialog(HDMXPlayerMainActivity.this);
                    exitDialog.setCancelable(false);
                    exitDialog.setContentView(R.layout.rate_us);
                    SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref.edit();
                    TextView btnRate = (TextView) exitDialog.findViewById(R.id.rate);
                    TextView btnCancel = (TextView) exitDialog.findViewById(R.id.cancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            exitDialog.dismiss();
                            finish();


                        }
                    });

                    btnRate.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint({"NewApi", "WrongConstant"})
                        @Override
                        public void onClick(View v) {
                            SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("rate", "hi");
                            editor.commit();
                            final String appName = getPackageName();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                            intent.addFlags(flags);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    });
                    RateDialog.Builder rateBuilder = new RateDialog.Builder(HDMXPlayerMainActivity.this);
//Set Rate Dialog texts and colors
                    rateBuilder.setTitle("Rate us if you like the app");
                    rateBuilder.setTitleColor(Color.parseColor("#2979ff"));
                    rateBuilder.setMessage("Do you really want to Exit ?");
                    rateBuilder.setExitText("Exit");
                    rateBuilder.setExitTextColor(Color.parseColor("#2979ff"));
                    rateBuilder.setRateText("Rate");
                    rateBuilder.setRateTextColor(Color.parseColor("#75a7ff"));
//Set dialog style
                    rateBuilder.setStyle(RateStyle.POP);
//Set Rate dialog cancelable or not
                    rateBuilder.setCancelable(true);
//Set Icon & visibility of the icon
                    rateBuilder.setIcon(R.drawable.rate, IconVisibility.Visible);
//Add rate action listener
                    rateBuilder.setRateListener(new RateActionListener() {
                        @SuppressLint({"NewApi", "WrongConstant"})
                        @Override
                        public void onAction() {
                            SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("rate", "hi");
                            editor.commit();
                            final String appName = getPackageName();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                            intent.addFlags(flags);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    });
//Add exit action listener
                    rateBuilder.setExitListener(new RateActionListener() {
                        @Override
                        public void onAction() {

                            exitDialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            startActivity(intent);
                            finish();

                        }
                    });

                    // Either rate button writes "rate" to this store, so after the first rating a
                    // back press on the home screen just finishes.
                    if (pref.getString("rate", null) == null) {
                        rateBuilder.show();
                    } else {
                        finish();
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Posts the package name as a form parameter to the URL from resources; only a reply whose
     * string.content is "success" sets the stored flag, and errors and bad JSON are dropped.
     */
    public void requestPlusOne(){
        String url=getResources().getString(R.string.url_plus_one);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String content=new JSONObject(response).getJSONObject("string").getString("content");
                    if (content.equalsIgnoreCase("success")){

                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putInt("isadd_indownload",1);
                        editor.apply();
                    }
                } catch (JSONException e) {

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            /**
             * Request body parameters
             * */
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("PackageName", getPackageName());
                return params;
            }

        };

        // Adding request to request queue
        HDMXPlayerMyAppClass.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Rescans the device into allVideos, drops entries whose files are gone, then builds one
     * folder entry per distinct folder name along with its path and count.
     */
    public void loadVideoFolders() {
        try {
            allVideos.clear();
            folderNames.clear();
            folderPaths.clear();
            folderCounts.clear();
            new FolderScanner().scanVideos(this, allVideos);

            // Stepping i back after each removal keeps the item that slides into slot i from being
            // skipped.
            for (int i = 0; i < allVideos.size(); i++) {
                if (!new File(allVideos.get(i).getPath()).exists()) {
                    allVideos.remove(i);
                    i = i - 1;
                }
            }
            for (int i = 0; i < allVideos.size(); i++) {

                int s;
                // The empty loop stops at the first folder name equal to this video's, ignoring
                // case, or at the end of the list when none is equal.
                for (s = 0; s < folderNames.size() && !folderNames.get(s).equalsIgnoreCase(allVideos.get(i).getFolder()); s++) {
                }
                // Only a new name adds an entry, so folders sharing a name at different locations
                // merge into one, with the path of the first video seen.
                if (s == folderNames.size()) {
                    folderNames.add(allVideos.get(i).getFolder());
                    File folderFile = new File(allVideos.get(i).getPath());
                    folderPaths.add(String.valueOf(folderFile.getParentFile()));

                }
            }
            for (String folder : folderNames) {
                addFolderCount(folder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 17");
        }
    }

    /**
     * Counts the scanned videos in this folder and appends the count as text to folderCounts,
     * keeping it in step with folderNames.
     */
    public final void addFolderCount(String folderName) {
        int count = 1;
        String folderCount = "";
        try {
            for (int i = 0; i < allVideos.size(); i++) {
                if (folderName.equalsIgnoreCase(allVideos.get(i).getFolder())) {
                    // count goes up after each match, so the text holds the running total; three
                    // matches leave "3", and no match leaves an empty string.
                    folderCount = String.valueOf(count);
                    count++;
                }
            }
            folderCounts.add(folderCount);
        } catch (Exception e) {
            e.printStackTrace();

            AppUtils.showToast(this, "Some Error Occurs 18");
        }
    }
}
