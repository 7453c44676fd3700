/*
 * Lists one folder's videos as a list or a three-column grid with header rows mixed in, and lets
 * the user play, share, rename, delete, lock and inspect them. onCreate builds in a fixed order:
 * views, helpers, SD card volume id, intent, folder scan, VideoItem rows, adapter. Adapter
 * positions index videoItems, and selectedItems holds the selection that delete, lock, share and
 * properties read before exitSelectionMode clears it. Rename and lock on the volume named by
 * primaryStorageId, and any delete File cannot do, need a persisted document-tree grant; without
 * one a pending flag is set, the tree picker opens and onActivityResult resumes that action.
 */
package com.calleno.videoplayer.player.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.R;
import com.calleno.videoplayer.player.classes.HDMXPlayerFloatingService;
import com.calleno.videoplayer.player.classes.HDMXPlayerMyAppClass;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.AppPrefs;
import unnamed.AppUtils;
import unnamed.BottomSheetMenu;
import unnamed.FolderScanner;
import unnamed.ItemClickListener;
import unnamed.SdCardChecker;
import unnamed.VideoFile;
import unnamed.VideoItem;
import unnamed.VideoListAdapter;
import unnamed.VideoScanner;

/**
 * Row clicks and long clicks arrive from the adapter, bottom-sheet choices arrive through
 * onOptionSelected, and popup menu picks arrive through onMenuItemClick.
 */
public class HDMXPlayerVideoList extends AppCompatActivity implements ItemClickListener,
        BottomSheetMenu.VideoOptionsSheet, PopupMenu.OnMenuItemClickListener {




    public RecyclerView recyclerView;
    public Toolbar toolbar;
    public RelativeLayout toolbarLayout, actionBarLayout;
    public ImageView toolbarIcon, moreButton;
    public ImageView actionCloseButton, deleteButton, backButton, actionMoreButton,hideButton;
    public TextView titleText,selectedCountText;

    /**
     * selectionMode is set by enterSelectionMode and cleared by exitSelectionMode. viewMode is 0
     * for the list and 1 for the grid, read from and saved to AppPrefs. selectedCount is kept
     * apart from selectedItems: onItemCheckChanged steps it and exitSelectionMode zeroes it.
     */
    public boolean selectionMode;
    public int viewMode, selectedCount = 0;

    public VideoListAdapter videoAdapter;
    public LinearLayoutManager layoutManager;
    /**
     * Backing list for the adapter. It holds video rows (view type 1 in the list, 4 in the grid)
     * and header rows (types 2 and 3), so an adapter position is an index into this list, headers
     * included.
     */
    public ArrayList<VideoItem> videoItems;
    /**
     * Videos handed to the lock flow: those waiting for a tree grant, and those already hidden,
     * whose rows refreshLockedList removes.
     */
    public ArrayList<VideoItem> pendingItems;
    /**
     * Videos whose direct delete failed while no grant existed; handlePermissionUri puts them back
     * into selectedItems once the picker returns.
     */
    public ArrayList<VideoItem> pendingFolderItems;
    /**
     * scannedPaths collects getName of every VideoScanner entry and is not cleared between
     * reloads; loadVideoItems checks it to see whether a folder video has a scanner entry.
     */
    public ArrayList<String> scannedPaths,selectedPaths;
    public ArrayList<VideoItem> selectedItems;
    /**
     * allVideos is everything FolderScanner finds; folderVideos is the subset in the chosen folder
     * whose files still exist.
     */
    public ArrayList<VideoFile> allVideos, folderVideos;
    public String folderName;
    public String parentFolder;
    public String pendingPath,pendingName;
    /**
     * storageId keeps the last value resolveStorageId produced. primaryStorageId stays null when
     * no SD card is found, so no path compares equal to it.
     */
    public String storageId;
    public String primaryStorageId;
    public VideoScanner videoScanner;
    public AppPrefs appPrefs;
     public AppUtils mediaScanner;
    /**
     * Set by hideFile and lockFile to the dot-prefixed path, then read right after to build the
     * locked record.
     */
    public String hiddenPath;
    /**
     * Set by renameFile and buildRenamedFile to the target file, then read to media-scan the new
     * path.
     */
    public File renamedFile;

    /**
     * Static, so it is shared by every instance; each inserted type-3 header adds one, and nothing
     * in this class resets it.
     */
    public static int adHeaderCount = 0;

    public boolean firstResume;
    public TextView nameText, locationText, dateText, sizeText, propTitleText;
    public TextView fileTypeText, multiTitleText, multiNameText, multiSizeText;
    public View propertiesView;
    public LinearLayout singlePropsLayout, multiPropsLayout;
    /**
     * Replaced by AppPrefs.getPrivateVideos before each append, so the saved list, not this field,
     * is the source of truth.
     */
    public ArrayList<VideoItem> lockRecords;
    /**
     * Video rows as built, before headers go in. indexInCached maps an adapter position here by
     * path. Each loadVideoItems appends to it without clearing.
     */
    public ArrayList<VideoItem> cachedItems;
    public SdCardChecker sdCardChecker;
    /**
     * Kept as fields so each dialog's button handler can dismiss its own dialog.
     */
    public AlertDialog sdCardDialog, multiPropsDialog, singlePropsDialog;
    public AlertDialog lockDialog;
    public ProgressBar progressBar;
    /**
     * These flags record which action is waiting for the tree picker result. Each request clears
     * the others, so the grant runs the last one asked for.
     */
    public boolean hidePending;
    /**
     * pendingFolderPath is the last path given to requestFolderAccess; it is used directly when a
     * matching grant already exists.
     */
    public boolean pendingFolderDelete;
    public String pendingFolderPath;
    public boolean pendingLock,pendingRename;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_video_list);

        firstResume = true;

        // The order matters: bindViews must run before readIntentExtras sets the title,
        // readIntentExtras fills folderVideos before loadVideoItems reads it, and loadVideoItems
        // must finish before setupRecyclerView inserts headers. An exception at any step skips the
        // rest and shows a toast.
        try {
            setupToolbar();

            bindViews();
        initHelpers();
        loadStoragePath();
            bindMoreButton();
            readIntentExtras();
            loadVideoItems();
            setupRecyclerView();
            setupClickListeners();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this,"Some Error Occurs 68");

        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only clears the flag on the first resume; nothing else is done here.
        if (firstResume) {
            firstResume = false;

        }
    }

    public final void setupToolbar() {
        this.toolbar = findViewById(R.id.toolbar_videoList);
        setSupportActionBar(toolbar);
    }

    /**
     * Also inflates the properties dialog view through bindPropertiesViews, so that view exists
     * before any properties dialog is shown.
     */
    public final void bindViews() {
        recyclerView = findViewById(R.id.rv_videoList);
        toolbarIcon = findViewById(R.id.img_toolbar);
        titleText = findViewById(R.id.tv_toolbar);
        moreButton = findViewById(R.id.img_toolbarList_more);
        toolbarLayout = findViewById(R.id.rl_toolBarVideoList);
        actionBarLayout = findViewById(R.id.rl_toolBarVideoList_actionMode);
        actionCloseButton = findViewById(R.id.img_toolBarVideoList_actionClose);
        deleteButton = findViewById(R.id.img_tbVideoList_actionDelete);
        actionMoreButton = findViewById(R.id.img_tbVideoList_actionMore);
        backButton = findViewById(R.id.img_tbList_back);
        selectedCountText = findViewById(R.id.tv_tbSelected);
        hideButton = findViewById(R.id.img_tbVideoList_hideMultiple);
        progressBar = findViewById(R.id.pb_videoList);
        bindPropertiesViews();
    }

    /**
     * Each list is created once here and later cleared or appended to, never replaced, except
     * lockRecords, which the lock flows reassign.
     */
    public final void initHelpers() {
        appPrefs = new AppPrefs(this);
        scannedPaths = new ArrayList<>();
        videoItems = new ArrayList<>();
        folderVideos = new ArrayList<>();
        allVideos = new ArrayList<>();
        selectedItems = new ArrayList<>();
        mediaScanner = new AppUtils();
        lockRecords = new ArrayList<>();
        sdCardChecker = new SdCardChecker();
        selectedPaths = new ArrayList<>();
        pendingItems = new ArrayList<>();
        pendingFolderItems = new ArrayList<>();
        viewMode = appPrefs.getViewMode();
        cachedItems = new ArrayList<>();
    }

    public void loadStoragePath() {
        // Without an SD card primaryStorageId stays null, and
        // resolveStorageId(...).equalsIgnoreCase(null) is false, so rename and lock then take the
        // plain File path.
        if (AppUtils.hasSdCard(this)) {
            // For a root such as "/storage/1234-ABCD", splitting on "/" gives "", "storage",
            // "1234-ABCD", and index 2 is kept.
            String[] storagePaths = HDMXPlayerMainActivity.getExternalStorageRoots(this);
            // the third path segment identifies the storage volume
            primaryStorageId = storagePaths[0].split(Pattern.quote("/"))[2];
        }
    }

    public final void bindMoreButton() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
    }


    /**
     * With no extras the method returns, folderVideos stays empty and the list shows nothing. If
     * extras exist but "FROM" is missing, equalsIgnoreCase is called on null and the exception
     * reaches onCreate's catch.
     */
    public final void readIntentExtras() {
        if (getIntent().getExtras() == null) {
            return;
        }
        if (getIntent().getStringExtra("FROM").equalsIgnoreCase("main_page")) {
            this.folderName = getIntent().getStringExtra("mName");
            titleText.setText(this.folderName);
            loadFolderVideos();
        }
    }

    /**
     * Matching is on the folder name only, ignoring case, so "Camera" also matches videos in a
     * folder named "camera". Both lists are cleared first, so a reload starts fresh.
     */
    public final void loadFolderVideos() {
        this.allVideos.clear();
        this.folderVideos.clear();
        // FolderScanner fills allVideos in place; the null check below only guards the list
        // reference.
        new FolderScanner().scanVideos(this, this.allVideos);
        if (!(this.allVideos == null || this.allVideos.isEmpty() || this.folderName.isEmpty())) {
            for (int i = 0; i < this.allVideos.size(); i++) {
                if (this.folderName.equalsIgnoreCase(this.allVideos.get(i).getFolderName())) {
                    this.folderVideos.add(this.allVideos.get(i));
                }
            }
            int i = 0;
            while (i < this.folderVideos.size()) {
                if (!new File(this.folderVideos.get(i).getPath()).exists()) {
                    this.folderVideos.remove(i);
                    // The decrement offsets the shift after remove, so the element that moved into
                    // index i is still checked.
                    i--;
                }
                i++;
            }
        }
    }

    /**
     * Builds one row per folder video, in folderVideos order. Name and path both get the full file
     * path, and size always comes from the folder scan. Duration, id and last position come from
     * the first VideoScanner entry whose name equals that path, or are zero when there is none.
     */
    public final void loadVideoItems() {
        this.videoItems.clear();
        this.videoScanner = new VideoScanner(this);
        for (int i = 0; i < this.videoScanner.getVideos().size(); i++) {
            this.scannedPaths.add(this.videoScanner.getVideos().get(i).getName());
        }
        // When the scanner has no entries, rows get only name, size, path and the list view type.
        if (this.scannedPaths.isEmpty()) {
            for (int i = 0; i < this.folderVideos.size(); i++) {
                VideoItem video = new VideoItem();
                video.setName(this.folderVideos.get(i).getPath());
                video.setSize(this.folderVideos.get(i).getSize());
                video.setPath(this.folderVideos.get(i).getPath());
                video.setViewType(1);
                this.videoItems.add(video);
            }
        } else {
            for (int i = 0; i < this.folderVideos.size(); i++) {
                if (this.scannedPaths.contains(this.folderVideos.get(i).getPath())) {
                    // Linear search for the first scanner entry with a matching name; entries with
                    // a null name are skipped.
                    Iterator<VideoItem> it = this.videoScanner.getVideos().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            VideoItem next = it.next();
                            if (next.getName() != null && next.getName().equals(this.folderVideos.get(i).getPath())) {
                                VideoItem video = new VideoItem();
                                video.setDuration(next.getDuration());
                                video.setName(next.getName());
                                video.setPath(next.getName());
                                video.setId(next.getId());
                                video.setLastPosition(next.getLastPosition());
                                video.setSize(this.folderVideos.get(i).getSize());
                                video.setViewType(1);
                                this.videoItems.add(video);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // A folder video unknown to the scanner gets id 0, position 0 and duration 0,
                    // so the player starts it from the beginning.
                    VideoItem video = new VideoItem();
                    video.setName(this.folderVideos.get(i).getPath());
                    video.setId(0L);
                    video.setLastPosition(0);
                    video.setPath(this.folderVideos.get(i).getPath());
                    video.setSize(this.folderVideos.get(i).getSize());
                    video.setDuration(0);
                    video.setViewType(1);
                    this.videoItems.add(video);
                }
            }
        }
        // Copied before setupRecyclerView inserts headers, so cachedItems indexes count only
        // videos.
        addToCachedItems(this.videoItems);
    }

    /**
     * Headers are inserted into videoItems before the adapter is built, and the grid also retypes
     * video rows from 1 to 4. Only view modes 0 and 1 are handled. The cache size equals the row
     * count, so every row's view can stay cached.
     */
    public final void setupRecyclerView() {
        this.viewMode = this.appPrefs.getViewMode();
        if (this.viewMode == 1) {
            addAdHeadersGrid();
            setGridItemTypes();
            this.videoAdapter = new VideoListAdapter(this.videoItems, this, false);
            GridLayoutManager gridLayoutManager = new GridLayoutManager( this, 3);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = videoAdapter.getItemViewType(position);
                    // Header rows (types 2 and 3) span all three columns and video cells span one;
                    // for example, nine videos then a header fill three rows and a full-width row.
                    return (viewType == 2 || viewType == 3) ? 3 : 1;
                }
            });
            gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
            this.recyclerView.setLayoutManager(gridLayoutManager);
        } else if (this.viewMode == 0) {
            addAdHeadersList();
            this.videoAdapter = new VideoListAdapter(this.videoItems, this, true);
            this.layoutManager = new LinearLayoutManager( this);
            this.recyclerView.setLayoutManager(this.layoutManager);
        }
        this.recyclerView.setItemViewCacheSize(this.videoItems.size());
        this.recyclerView.setAdapter(this.videoAdapter);
        this.videoAdapter.setItemClickListener(this);
    }




    public final void setupClickListeners() {
        this.toolbarIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A true return from toggleLayout switches to the list: list headers are rebuilt,
                // grid types 4 go back to 1, mode 0 is saved and a LinearLayoutManager is set.
                // Otherwise the grid headers, types and span rule are applied and mode 1 is saved.
                // Headers are rebuilt because the two layouts put them at different positions.
                if (HDMXPlayerVideoList.this.videoAdapter.toggleLayout()) {
                    HDMXPlayerVideoList.this.addAdHeadersList();
                    HDMXPlayerVideoList.this.resetGridItemTypes();
                    HDMXPlayerVideoList.this.appPrefs.setViewMode(0);
                    HDMXPlayerVideoList.this.toolbarIcon.setImageResource(R.drawable.ic_view_list);
                    HDMXPlayerVideoList.this.layoutManager = new LinearLayoutManager(HDMXPlayerVideoList.this);
                    HDMXPlayerVideoList.this.recyclerView.setLayoutManager(HDMXPlayerVideoList.this.layoutManager);
                } else {
                    HDMXPlayerVideoList.this.addAdHeadersGrid();
                    HDMXPlayerVideoList.this.setGridItemTypes();
                    HDMXPlayerVideoList.this.appPrefs.setViewMode(1);
                    HDMXPlayerVideoList.this.toolbarIcon.setImageResource(R.drawable.ic_view_grid);
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(HDMXPlayerVideoList.this, 3);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            int viewType = videoAdapter.getItemViewType(position);
                            return (viewType == 2 || viewType == 3) ? 3 : 1;
                        }
                    });
                    gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                    HDMXPlayerVideoList.this.recyclerView.setLayoutManager(gridLayoutManager);
                }
                HDMXPlayerVideoList.this.videoAdapter.refresh();
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HDMXPlayerVideoList.this.onBackPressed();
            }
        });
        this.actionMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HDMXPlayerVideoList.this.showPopupMenu(view);
            }
        });
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HDMXPlayerVideoList.this.showDeleteDialog();
            }
        });
        this.actionCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HDMXPlayerVideoList.this.exitSelectionMode();
            }
        });
        this.hideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cleared so lockSelection locks the whole selection; the position 0 passed on is
                // then ignored.
                HDMXPlayerVideoList.this.hidePending = false;
                HDMXPlayerVideoList.this.showLockDialog( 0);
            }
        });
    }

    /**
     * Drops old headers, then puts a type-2 header at index 1 and a type-3 header whenever the
     * counter reaches five. Inserting grows the list, so the loop also walks the new entries. Six
     * videos v0..v5: at j=1 the type-2 header goes in at 1; at j=4 the count is 5 and a type-3
     * header goes in at 4, giving v0, H2, v1, v2, H3, v3, v4, v5. Lists of one video or none get
     * no headers.
     */
    public final void addAdHeadersList() {
        removeHeaderItems();
        if (this.videoItems != null && this.videoItems.size() > 1) {
            int count = 0;
            for (int j = 0; j < this.videoItems.size(); j++) {
                if (j == 1) {
                    VideoItem header = new VideoItem();
                    header.setViewType(2);
                    this.videoItems.add(1, header);
                }
                count++;
                if (count == 5) {
                    count = 0;
                    adHeaderCount++;
                    VideoItem header = new VideoItem();
                    header.setViewType(3);
                    this.videoItems.add(j, header);
                }
            }
        }
    }

    /**
     * The type-2 header goes at index 3, after the first grid row, so it needs at least four
     * videos. The first type-3 header goes in when the count reaches 11 (j=10), and later ones
     * every 10 steps. With full-width headers this keeps rows whole: indexes 4 to 9 are two rows,
     * then a header; after that, nine cells, three rows, then a header.
     */
    public final void addAdHeadersGrid() {
        removeHeaderItems();
        if (this.videoItems != null && this.videoItems.size() > 1) {
            int count = 0;
            int rowIndex = 1;
            for (int j = 0; j < this.videoItems.size(); j++) {
                if (j == 3) {
                    VideoItem header = new VideoItem();
                    header.setViewType(2);
                    this.videoItems.add(3, header);
                }
                count++;
                if (rowIndex == 1) {
                    if (count == 11) {
                        adHeaderCount++;
                        rowIndex = 2;
                        VideoItem header = new VideoItem();
                        header.setViewType(3);
                        this.videoItems.add(j, header);
                        count = 0;
                    }
                } else if (count == 10) {
                    adHeaderCount++;
                    VideoItem header = new VideoItem();
                    header.setViewType(3);
                    this.videoItems.add(j, header);
                    count = 0;
                }
            }
        }
    }

    /**
     * Removes every type-2 and type-3 row; remove(i--) keeps the index on the element that shifted
     * down. Lists of fewer than two rows are left as they are.
     */
    @SuppressLint("WrongConstant")
    public final void removeHeaderItems() {
        try {
            if (this.videoItems != null && this.videoItems.size() > 1) {
                for (int i = 0; i < this.videoItems.size(); i++) {
                    if (this.videoItems.get(i).getViewType() == 2) {
                        this.videoItems.remove(i--);
                    } else if (this.videoItems.get(i).getViewType() == 3) {
                        this.videoItems.remove(i--);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "some error remove", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One inflated view is shared by both properties dialogs, which detach it from its previous
     * parent before reuse, since a view can have only one parent.
     */
    public final void bindPropertiesViews() {
        this.propertiesView = getLayoutInflater().inflate(R.layout.hdmxplayerdialog_properties, null);
        this.multiPropsLayout = this.propertiesView.findViewById(R.id.ll_proDiaMul_layout);
        this.singlePropsLayout = this.propertiesView.findViewById(R.id.ll_propDialog_video);
        this.nameText = this.propertiesView.findViewById(R.id.tv_propDialog_valueName);
        this.locationText = this.propertiesView.findViewById(R.id.tv_propDialog_valueLocation);
        this.dateText = this.propertiesView.findViewById(R.id.tv_propDialog_valueDate);
        this.sizeText = this.propertiesView.findViewById(R.id.tv_propDialog_valueSize);
        this.propTitleText = this.propertiesView.findViewById(R.id.tv_propDialog_title);
        this.fileTypeText = this.propertiesView.findViewById(R.id.tv_propDialog_file_type);
        this.multiTitleText = this.propertiesView.findViewById(R.id.tv_propDialogMultiple_title);
        this.multiNameText = this.propertiesView.findViewById(R.id.tv_propDialMultiValueContain);
        this.multiSizeText = this.propertiesView.findViewById(R.id.tv_propDialMultiValueSize);
    }



    /**
     * The picker's result comes back to onActivityResult with request code 99.
     */
    public final void openDocumentTree() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        startActivityForResult(intent, 99);
    }


    /**
     * getSelectedPaths never returns null, so with nothing selected a share intent with no streams
     * is still sent.
     */
    public final void shareSelected() {
        try {
            ArrayList<String> paths = getSelectedPaths();
            if (paths != null) {
                shareFiles(this, paths);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * One selected video shows name, absolute path, date and size. Two or more show the count and
     * the summed lengths, so files of 1000000 and 500000 bytes pass 1500000 to
     * Formatter.formatFileSize. Only NumberFormatException is caught here; other exceptions go to
     * the caller.
     */
    public final void showPropertiesDialog() {
        try {
            if (this.selectedItems == null || this.selectedItems.isEmpty()) {
                AppUtils.showSnackbar(this, this.recyclerView, "No Video Selected");
                return;
            }
            if (this.selectedItems.size() < 2) {
                String[] strArr = new String[4];
                strArr[0] = new File(this.selectedItems.get(0).getName()).getName();
                strArr[1] = toAbsolutePath(this.selectedItems.get(0).getPath());
                strArr[2] = getFormattedDate(this.selectedItems.get(0).getPath());
                strArr[3] = formatSize(this.selectedItems.get(0).getPath());
                showSinglePropertiesDialog(strArr);
                return;
            }
            long total = 0;
            for (int i = 0; i < this.selectedItems.size(); i++) {
                total += new File(this.selectedItems.get(i).getPath()).length();
            }
            String[] strArr2 = new String[2];
            strArr2[0] = String.valueOf(this.selectedItems.size());
            strArr2[1] = String.valueOf(Formatter.formatFileSize(this, total));
            showMultiPropertiesDialog(strArr2);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Callers that need the selection must read selectedItems before calling this, since it is
     * emptied here.
     */
    public final void exitSelectionMode() {
        this.selectedItems.clear();
        this.selectedCount = 0;
        this.selectionMode = false;
        this.toolbarLayout.setVisibility(View.VISIBLE);
        this.actionBarLayout.setVisibility(View.GONE);
        this.videoAdapter.refresh();
    }


    /**
     * Cancel also leaves selection mode; only the positive button deletes.
     */
    public final void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(R.string.delete_dialog);
        builder.setMessage(R.string.delete_message);
        builder.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                HDMXPlayerVideoList.this.deleteSelected();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                HDMXPlayerVideoList.this.exitSelectionMode();
            }
        });
        builder.create().show();
    }

    /**
     * Items are deleted by getName(), which loadVideoItems fills with the full path.
     * exitSelectionMode must come after the loop because it clears selectedItems, which
     * deleteVideoFile and deleteVideoViaDocument read.
     */
    @SuppressLint("WrongConstant")
    public final void deleteSelected() {
        if (this.selectedItems.isEmpty()) {
            Toast.makeText(this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
        } else {
            // Emptied for each run so requestFolderAccess sees a size of one on this run's first
            // failed file and opens the picker only once.
            this.pendingFolderItems.clear();
            for (int i = 0; i < this.selectedItems.size(); i++) {
                deleteVideoFile(this.selectedItems.get(i).getName());
            }
        }
        exitSelectionMode();
    }

    /**
     * A direct File.delete is tried first. On success the media store is refreshed and the deleted
     * video's row is removed. If the delete fails, access through the document tree is
     * requested. Missing files and directories are skipped without notice.
     */
    public final void deleteVideoFile(String path) {
        try {
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                if (file.delete()) {
                    this.mediaScanner.scanFile(path, this);
                    // Removes every row in videoItems that is a selected item with this name;
                    // selectedItems itself is not changed here.
                    for (VideoItem item : this.selectedItems) {
                        if (path.equals(item.getName())) this.videoItems.remove(item);
                    }
                    this.videoAdapter.refresh();
                    return;
                }
                requestFolderAccess(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No persisted grant stashes the videos in pendingItems, marks the lock as pending, clears the
     * other pending flags and shows the hint dialog. A grant that matches the saved SD card URI
     * locks at once. A grant that does not match does nothing.
     */
    public final void requestLockAccess(ArrayList<VideoItem> videos) {
        List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
        if (persistedUriPermissions.size() <= 0) {
            this.pendingItems.addAll(videos);
            this.pendingFolderDelete = this.pendingRename = false;
            this.pendingLock = true;
            showSdcardDialog();
        } else if (hasMatchingUriPermission(persistedUriPermissions)) {
            // Only the first persisted permission is compared and used.
            lockVideosWithUri(videos, persistedUriPermissions.get(0).getUri());
        }
    }

    /**
     * Each video is found by walking its path below the tree root from segment 3. For
     * "/storage/1234-ABCD/Movies/a.mp4" the segments are "", "storage", "1234-ABCD", "Movies",
     * "a.mp4", so "Movies" is looked up, then "a.mp4". A missing segment gives null and that video
     * is skipped. The long id goes through Integer.parseInt, which throws for ids above
     * Integer.MAX_VALUE.
     */
    public final void lockVideosWithUri(ArrayList<VideoItem> videos, Uri uri) {
        for (int i = 0; i < videos.size(); i++) {
            DocumentFile safDocument = DocumentFile.fromTreeUri(this, uri);
            File file = new File(videos.get(i).getPath());
            int itemId = Integer.parseInt(String.valueOf(videos.get(i).getId()));
            String[] split = file.getPath().split("\\/");
            for (int j = 3; j < split.length; j++) {
                if (safDocument != null) {
                    safDocument = safDocument.findFile(split[j]);
                }
            }
            if (safDocument != null) {
                this.pendingItems.add(videos.get(i));
                lockFile(new File(videos.get(i).getPath()), safDocument, videos.get(i).getPath(), itemId);
            }
        }

    }

    /**
     * The video is kept in pendingFolderItems so handlePermissionUri can finish the delete after
     * the picker returns. The picker is asked for once, however many videos wait.
     */
    public final void requestFolderAccess(String path) {
        this.pendingFolderPath = path;
        List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
        if (persistedUriPermissions.size() <= 0) {
            for (VideoItem item : this.selectedItems) {
                if (path.equals(item.getName())) this.pendingFolderItems.add(item);
            }
            this.pendingLock = this.pendingRename = false;
            this.pendingFolderDelete = true;
            if (this.pendingFolderItems.size() == 1) showSdcardDialog();
        } else if (hasMatchingUriPermission(persistedUriPermissions)) {
            // pendingFolderPath was just set to path, so the one file that failed is deleted
            // through the document tree.
            deleteVideoViaDocument(this, persistedUriPermissions.get(0).getUri(), this.pendingFolderPath);
        }
    }

    /**
     * Renames the file at path directly through File.
     */
    public final void renameVideoFile(String path, String newName) {
        // On success the new path is media-scanned and the progress bar is shown until
        // refreshAfterRename's delayed reload hides it; on failure only a snackbar appears.
        if (renameFile(path, newName)) {
            this.mediaScanner.scanFile(this.renamedFile.getAbsolutePath(), this);
            this.progressBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
            return;
        }
        AppUtils.showSnackbar(this, this.recyclerView, "Some error occurs 70");
    }

    /**
     * The size check comes first so hasMatchingUriPermission never calls get(0) on an empty list.
     */
    public final boolean hasPersistedPermission() {
        List<UriPermission> persistedUriPermissions = getContentResolver().getPersistedUriPermissions();
        return persistedUriPermissions.size() > 0 && hasMatchingUriPermission(persistedUriPermissions);
    }

    /**
     * Path and name are stored so handlePermissionUri can finish the rename after the picker. With
     * a grant, the saved SD card URI string from AppPrefs is the tree root.
     */
    public final void requestRenameAccess(String path, String newName) {
        this.pendingPath = path;
        this.pendingName = newName;
        if (hasPersistedPermission()) {
            renameWithDocument(Uri.parse(this.appPrefs.getSdCardUri()), this.pendingPath, this.pendingName);
            return;
        }
        this.pendingFolderDelete = this.pendingLock = false;
        this.pendingRename = true;
        showSdcardHint();
    }

    public final void renameWithDocument(Uri uri, String path, String newName) {
        DocumentFile safDocument = DocumentFile.fromTreeUri(this, uri);
        String[] split = new File(path).getPath().split("\\/");
        // the leading segments belong to the storage root the tree uri points to
        for (int i = 3; i < split.length; i++) {
            if (safDocument != null) {
                safDocument = safDocument.findFile(split[i]);
            }
        }
        // If any segment is not found, nothing is renamed and the user gets no message.
        if (safDocument != null) {
            renameDocument(safDocument, path, newName);
        }
    }

    public final void renameDocument(DocumentFile safDocument, String path, String newName) {
        // DocumentFile.renameTo takes a display name only, so the name part of the built file,
        // "newName.ext", is passed. A failed rename gives no feedback.
        if (safDocument.renameTo(buildRenamedFile(safDocument, path, newName).getName())) {
            this.mediaScanner.scanFile(this.renamedFile.getAbsolutePath(), this);
            this.progressBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
        }
    }

    /**
     * The extension is the text after the last "." of the whole path: for "/x/clip.final.mp4" and
     * "holiday", renamedFile becomes "/x/holiday.mp4".
     */
    public final File buildRenamedFile(DocumentFile safDocument, String path, String newName) {
        String extension = path.split("\\.")[path.split("\\.").length - 1];
        File file = new File(path);
        this.renamedFile = new File(file.getParent(), newName + "." + extension);
        return this.renamedFile;
    }

    public void refreshAfterRename() {
        // The Handler binds to the calling thread's looper, the UI thread here. After a fixed 1000
        // ms the folder is rescanned, rows rebuilt, a new adapter set and the progress bar hidden.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                HDMXPlayerVideoList.this.loadFolderVideos();
                HDMXPlayerVideoList.this.loadVideoItems();
                HDMXPlayerVideoList.this.setupRecyclerView();
                HDMXPlayerVideoList.this.videoAdapter.refresh();
                HDMXPlayerVideoList.this.progressBar.setVisibility(View.GONE);
                AppUtils.showSnackbar(HDMXPlayerVideoList.this, HDMXPlayerVideoList.this.recyclerView, "Video is Renamed");
            }
        }, 1000);
    }


    /**
     * 99 is the request code used by openDocumentTree. A tree that is not on the SD card reopens
     * the picker with a hint.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && requestCode == 99 && intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // The grant is persisted before handlePermissionUri runs because its rename branch
                // reads the SD card URI that persistUriPermission saves. A tree not on the SD card
                // reopens the picker.
                if (this.sdCardChecker.isSdCardUri(data)) {
                    persistUriPermission(intent);
                    handlePermissionUri(data);
                    return;
                }
                openDocumentTree();
                AppUtils.showSnackbar(this, this.recyclerView, "please select SDCARD");
            }
        }
    }

    /**
     * The URI string saved here is what hasMatchingUriPermission compares against.
     * takePersistableUriPermission keeps read and write access across restarts.
     */
    public final void persistUriPermission(Intent intent) {
        Uri data = intent.getData();
        this.appPrefs.setSdCardUri(data.toString());
        getContentResolver().takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Only the first set flag is handled, and it is cleared before the action. For deletes, the
     * parked videos go back into the selection and deleteSelected retries each one with
     * File.delete; a failure now finds the grant in requestFolderAccess. The lock branch passes a
     * copy because lockVideosWithUri appends to pendingItems while it walks its argument.
     */
    public final void handlePermissionUri(Uri uri) {
        if (this.pendingFolderDelete) {
            this.pendingFolderDelete = false;
            this.selectedItems.addAll(this.pendingFolderItems);
            deleteSelected();
        } else if (this.pendingLock) {
            pendingLock = false;
            lockVideosWithUri(new ArrayList<>(this.pendingItems), uri);
        }else if (this.pendingRename) {
            pendingRename = false;
            renameWithDocument(Uri.parse(appPrefs.getSdCardUri()), pendingPath, pendingName);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

@Override
public void onItemLongClick(View view, int i) {
    // Only turns on selection mode; the pressed row is not added to selectedItems.
    enterSelectionMode();
}


/**
 * The refresh redraws the rows after the toolbar swap; any exception is shown as a toast.
 */
public final void enterSelectionMode() {
    try {
        this.selectionMode = true;
        this.toolbarLayout.setVisibility(View.GONE);
        this.actionBarLayout.setVisibility(View.VISIBLE);
        this.videoAdapter.refresh();
    } catch (Exception e) {
        e.printStackTrace();
        AppUtils.showToast(this, getString(R.string.some_error));
    }
}

public final void shareItem(int i) {
    ArrayList<String> paths = new ArrayList<>();
    paths.add(getItemPath(i));
    shareFiles(this, paths);
}

/**
 * Each path becomes a content URI through FileProvider, with the package name as authority; a path
 * FileProvider cannot map throws and the catch shows a toast, so nothing is shared. No chooser is
 * used; a missing handler also lands in the catch.
 */
public static void shareFiles(Activity activity, ArrayList<String> paths) {
    try {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND_MULTIPLE");
        intent.setType("video/*");
        ArrayList<Uri> uris = new ArrayList<>();
        Iterator<String> it = paths.iterator();
        while (it.hasNext()) {
            uris.add(FileProvider.getUriForFile(activity, activity.getPackageName(), new File(it.next())));
        }
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
        activity.startActivity(intent);
    } catch (Exception e) {
        e.printStackTrace();
        AppUtils.showToast(activity, activity.getString(R.string.some_error));
    }
}

    public final void showMultiPropertiesDialog(String[] strArr) {
        bindMultiProperties(strArr);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        // The shared properties view may still belong to an earlier dialog, and a view can have
        // only one parent.
        if (this.propertiesView.getParent() != null) {
            ((ViewGroup) this.propertiesView.getParent()).removeView(this.propertiesView);
        }
        builder.setView(this.propertiesView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                HDMXPlayerVideoList.this.multiPropsDialog.dismiss();
            }
        });
        // Stored before show so the OK handler can dismiss this dialog.
        this.multiPropsDialog = builder.create();
        this.multiPropsDialog.show();
    }

    public final void showSinglePropertiesDialog(String[] strArr) {
        try {
            bindSingleProperties(strArr);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            if (this.propertiesView.getParent() != null) {
                ((ViewGroup) this.propertiesView.getParent()).removeView(this.propertiesView);
            }
            builder.setView(this.propertiesView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    HDMXPlayerVideoList.this.singlePropsDialog.dismiss();
                }
            });
            this.singlePropsDialog = builder.create();
            this.singlePropsDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }


    /**
     * Yes opens the tree picker and closes the hint; cancel closes it with a toast. Either way the
     * pending flags stay as they were.
     */
    public final void showSdcardDialog() {
        View hintView = getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        TextView yesButton = hintView.findViewById(R.id.tv_sdcard_hint_yes);
        TextView cancelButton = hintView.findViewById(R.id.tv_sdcard_hint_cancel);
        builder.setView(hintView);
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HDMXPlayerVideoList.this.openDocumentTree();
                HDMXPlayerVideoList.this.sdCardDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            public void onClick(View view) {
                HDMXPlayerVideoList.this.sdCardDialog.dismiss();
                Toast.makeText(HDMXPlayerVideoList.this, "Failed", Toast.LENGTH_SHORT).show();
            }
        });
        this.sdCardDialog = builder.create();
        this.sdCardDialog.show();
    }

    public final void showSdcardHint() {
        showSdcardDialog();
    }


    /**
     * The first video's parent folder decides the route for the whole batch. On the
     * primaryStorageId volume the batch goes through the tree grant. Otherwise each file is
     * renamed with a leading dot; each success adds a record to the saved private list, schedules
     * a row removal and shows its own snackbar. pendingItems is cleared first, so it holds only
     * this batch.
     */
    public final void lockVideos(ArrayList<VideoItem> videos) {
        this.pendingItems.clear();
        if (videos != null && !videos.isEmpty()) {
            this.parentFolder = String.valueOf(new File(videos.get(0).getPath()).getParentFile());
            if (resolveStorageId(this.parentFolder).equalsIgnoreCase(this.primaryStorageId)) {
                requestLockAccess(videos);
                return;
            }
            for (int i = 0; i < videos.size(); i++) {
                if (hideFile(new File(videos.get(i).getPath()))) {
                    this.pendingItems.add(videos.get(i));
                    this.mediaScanner.scanFile(videos.get(i).getPath(), this);
                    VideoItem entry = new VideoItem();
                    // Long.parseLong throws on a null or non-numeric media id. The exception
                    // reaches lockSelection's catch, and items already processed in this loop
                    // stay locked.
                    entry.setId(Long.parseLong(videos.get(i).getMediaId()));
                    entry.setPath(this.hiddenPath);
                    entry.setName(new File(this.hiddenPath).getName());
                    this.lockRecords.clear();
                    this.lockRecords = this.appPrefs.getPrivateVideos();
                    this.lockRecords.add(entry);
                    this.appPrefs.savePrivateVideos(this.lockRecords);
                    this.progressBar.setVisibility(View.VISIBLE);
                    refreshLockedList(this.pendingItems);
                    AppUtils.showSnackbar(this, this.recyclerView, "Videos is Locked, watch in at private folder");
                }
            }
        }
    }

    /**
     * The list is read when the runnable runs, a second later, not when this is called. The lock
     * flow passes pendingItems, so every scheduled run removes all rows locked so far.
     */
    public void refreshLockedList(final ArrayList<VideoItem> videos) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                HDMXPlayerVideoList.this.videoAdapter.removeItems(videos);
                HDMXPlayerVideoList.this.progressBar.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Uses the canonical parent folder, split on "/", index 2: "/storage/1234-ABCD/Movies/a.mp4"
     * gives "1234-ABCD". On IOException the previous storageId is returned. A parent with fewer
     * than three segments throws ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public String resolveStorageId(String path) {
        try {
            this.storageId = new File(path).getCanonicalFile().getParent().split(Pattern.quote("/"))[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this.storageId;
    }



    /**
     * hidePending is set only by the bottom sheet's "hide" option; then the selection is replaced
     * by the row at position i and the flag is cleared. Otherwise position i is ignored and the
     * current selection is locked.
     */
    public final void lockSelection(int i) {
        try {
            if (this.hidePending) {
                this.hidePending = false;
                if (this.selectedItems != null) {
                    this.selectedItems.clear();
                    this.selectedItems.add(this.videoItems.get(i));
                    lockVideos(this.selectedItems);
                }
            } else if (this.selectedItems != null && !this.selectedItems.isEmpty()) {
                lockVideos(this.selectedItems);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * The OK handler runs lockSelection before exitSelectionMode because exitSelectionMode
     * clears selectedItems, which lockSelection reads.
     */
    public final void showLockDialog(final int i) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setTitle(R.string.lock_conform);
            builder.setMessage(R.string.lock_conform_desc);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i1) {
                    HDMXPlayerVideoList.this.lockSelection(i);
                    HDMXPlayerVideoList.this.exitSelectionMode();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i1) {
                    // Cancel also leaves selection mode, so a partial selection is dropped.
                    HDMXPlayerVideoList.this.lockDialog.dismiss();
                    HDMXPlayerVideoList.this.exitSelectionMode();
                }
            });
            this.lockDialog = builder.create();
            this.lockDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    public final void openPlayer(int i) {
        Intent intent = new Intent(this, HDMXPlayerPlayer.class);
        // The whole videoItems list, header rows included, goes as a Serializable extra along with
        // the position.
        intent.putExtra("video_list", this.videoItems);
        intent.putExtra("video_position", i);
        intent.putExtra("FROM", "videoList");


        HDMXPlayerMyAppClass.startActivityWithAd(this,intent);
    }

    /**
     * Compares each running service's class name with the floating service's name; true on the
     * first match.
     */
    public final boolean isFloatingServiceRunning(Context context) {
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (HDMXPlayerFloatingService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(View view, int i) {
        // A row tap leaves selection mode, stops a running floating player, then opens the player
        // at the position mapped through indexInCached.
        if (view.getId() == R.id.cv_row_videoList) {
            exitSelectionMode();
            if (isFloatingServiceRunning(this)) {
                stopService(new Intent(this, HDMXPlayerFloatingService.class));
            }
            openPlayer(indexInCached(i));
        } else if (view.getId() == R.id.img_row_more_videoList) {
            // The bottom sheet gets the file name and the adapter position, and it reports the
            // chosen option back to onOptionSelected with that position.
            Bundle bundle = new Bundle();
            BottomSheetMenu bottomSheetMenu = new BottomSheetMenu();
            bundle.putString("FROM", "video_list");
            bundle.putString("name", new File(this.videoItems.get(i).getName()).getName());
            bundle.putInt("click_position", i);
            bottomSheetMenu.setArguments(bundle);
            bottomSheetMenu.show(getSupportFragmentManager(), "bottom_view_video_list");
        } else if (view.getId() == R.id.img_toolbarList_more) {
            noOp();
        }
    }



    public void onItemCheckChanged(View view, int i) {
        // Checking adds the row and unchecking removes it; the count moves by one either way, so
        // checking two then unchecking one shows "1  items selected".
        if (((CheckBox) view).isChecked()) {
            this.selectedItems.add(this.videoItems.get(i));
            this.selectedCount++;
            updateSelectedCount(this.selectedCount);
            return;
        }
        this.selectedItems.remove(this.videoItems.get(i));
        this.selectedCount--;
        updateSelectedCount(this.selectedCount);
    }

    public void updateSelectedCount(int i) {
        if (i == 0) {
            this.selectedCountText.setText(R.string.zero_item);
        } else {
            // MessageFormat inserts the count with two spaces before "items": 3 gives "3  items
            // selected".
            this.selectedCountText.setText(MessageFormat.format("{0}  items selected", i));
        }
    }

    /**
     * Refills the member list and returns it, so the result is never null.
     */
    public final ArrayList<String> getSelectedPaths() {
        this.selectedPaths.clear();
        if (!(this.selectedItems == null || this.selectedItems.isEmpty())) {
            for (int i = 0; i < this.selectedItems.size(); i++) {
                this.selectedPaths.add(this.selectedItems.get(i).getPath());
            }
        }
        return this.selectedPaths;
    }


    /**
     * Maps an adapter position, headers included, to the index of the first cached video with the
     * same path, ignoring case. In list mode the type-2 header sits at 1, so adapter position 2
     * maps to cached index 1. An out-of-range position keeps the path empty, and with no match the
     * result is 0.
     */
    public int indexInCached(int i) {
        String path = "";
        if (!(this.videoItems == null || this.videoItems.isEmpty() || i >= this.videoItems.size())) {
            path = this.videoItems.get(i).getPath();
        }
        if (this.cachedItems != null) {
            for (int j = 0; j < this.cachedItems.size(); j++) {
                if (path.equalsIgnoreCase(this.cachedItems.get(j).getPath())) {
                    return j;
                }
            }
        }
        return 0;
    }

    @Override
    public void onOptionSelected(String option, int i) {
        try {
            // "hide" sets hidePending so the lock dialog acts on this one row rather than the
            // selection.
            if (option.equalsIgnoreCase("hide")) {
                this.hidePending = true;
                showLockDialog(i);
            } else if (option.equalsIgnoreCase("properties")) {
                showSinglePropertiesDialog(getItemDetails(i));
            } else if (option.equalsIgnoreCase("rename_video_list")) {
                showRenameDialog(i, getItemName(i));
            } else if (option.equalsIgnoreCase("share_video")) {
                shareItem(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * The text box starts with the name without its extension; Rename passes the typed text and
     * the row position to renameItem.
     */
    public final void showRenameDialog(final int i, String oldName) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            final EditText editText = new EditText(this);
            editText.setText(oldName);
            builder.setView(editText);
            builder.setTitle("Rename to");
            builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i1) {
                    HDMXPlayerVideoList.this.renameItem(editText.getText().toString(), i);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i1) {
                    Toast.makeText(HDMXPlayerVideoList.this, "Cancel", Toast.LENGTH_SHORT).show();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Blank or whitespace-only names do nothing, as does a name equal, ignoring case, to the row's
     * getName. Exceptions are logged and shown as a toast.
     */
    public final void renameItem(String newName, int i) {
        try {
            String path = this.videoItems.get(i).getPath();
            String name = this.videoItems.get(i).getName();
            if (newName.trim().length() != 0) {
                if (!newName.equalsIgnoreCase(name)) {
                    renameOrMove(path, newName);
                    return;
                }
                return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("RENAME_ERROR", "Err:" + e.getMessage());
            AppUtils.showToast(this, "Some error occurs 69");
        }
    }

    public final void renameOrMove(String path, String newName) {
        // A file on the primaryStorageId volume goes through the tree grant; any other file is
        // renamed with File.
        if (resolveStorageId(path).equalsIgnoreCase(this.primaryStorageId)) {
            requestRenameAccess(path, newName);
        } else {
            renameVideoFile(path, newName);
        }
    }

    /**
     * Only the first permission is checked; callers must not pass an empty list, since get(0)
     * would throw.
     */
    public boolean hasMatchingUriPermission(List<UriPermission> permissions) {
        return permissions.get(0).getUri().toString().equals(this.appPrefs.getSdCardUri());
    }

    /**
     * The hidden name is "." plus the original name in the same folder. After a successful rename,
     * a record with id itemId is appended to the saved locked list, and the folder is reloaded and
     * the adapter rebuilt.
     */
    public final void lockFile(File file, DocumentFile safDocument, String path, int itemId) {
        String parent = file.getParent();
        String name = file.getName();
        this.hiddenPath = new File(parent, "." + name).getPath();
        // renameTo on a document takes a display name, so only the part after the last "/" is
        // passed: "/storage/1234-ABCD/Movies/a.mp4" becomes ".a.mp4". The old path is
        // media-scanned, and the folder is reloaded once for each locked video.
        if (safDocument.renameTo(this.hiddenPath.substring(this.hiddenPath.lastIndexOf("/") + 1))) {
            this.mediaScanner.scanFile(path, this);
            VideoItem entry = new VideoItem();
            entry.setId(itemId);
            entry.setPath(this.hiddenPath);
            entry.setName(new File(this.hiddenPath).getName());
            this.lockRecords.clear();
            this.lockRecords = this.appPrefs.getPrivateVideos();
            this.lockRecords.add(entry);
            this.appPrefs.savePrivateVideos(this.lockRecords);
            loadFolderVideos();
            loadVideoItems();
            setupRecyclerView();
            this.videoAdapter.refresh();
            AppUtils.showSnackbar(this, this.selectedCountText, "Video is locked");
        }
    }

    /**
     * The new name keeps the old extension: "/x/a.mp4" with "b" becomes "/x/b.mp4". If the file
     * does not exist, renamedFile keeps its earlier value; if that is still null, File.renameTo
     * throws NullPointerException, which renameItem's catch receives.
     */
    public final boolean renameFile(String path, String newName) {
        String[] split = path.split("\\.");
        String fileName = newName + "." + split[split.length - 1];
        File file = new File(path);
        if (file.exists()) {
            this.renamedFile = new File(file.getParent(), fileName);
        }
        return file.renameTo(this.renamedFile);
    }

    /**
     * Array layout: 0 name (also the title), 1 location, 2 date, 3 size; getItemDetails and
     * showPropertiesDialog build it in this order.
     */
    public final void bindSingleProperties(String[] strArr) {
        this.singlePropsLayout.setVisibility(View.VISIBLE);
        this.multiPropsLayout.setVisibility(View.GONE);
        this.fileTypeText.setText(R.string.file_type_prop);
        this.propTitleText.setText(strArr[0]);
        this.nameText.setText(strArr[0]);
        this.locationText.setText(strArr[1]);
        this.dateText.setText(strArr[2]);
        this.sizeText.setText(strArr[3]);
    }

    /**
     * Array layout: 0 number of videos, 1 formatted total size.
     */
    public final void bindMultiProperties(String[] strArr) {
        this.singlePropsLayout.setVisibility(View.GONE);
        this.multiPropsLayout.setVisibility(View.VISIBLE);
        this.multiTitleText.setText(R.string.prop_multi_dialog);
        this.multiNameText.setText(strArr[0]);
        this.multiSizeText.setText(strArr[1]);
    }

    public final String[] getItemDetails(int i) {
        String name = new File(this.videoItems.get(i).getName()).getName();
        String absolutePath = toAbsolutePath(this.videoItems.get(i).getPath());
        String formattedDate = getFormattedDate(this.videoItems.get(i).getPath());
        return new String[]{name, absolutePath, formattedDate, formatSize(this.videoItems.get(i).getPath())};
    }

    public final String getItemName(int i) {
        // The last path segment of the row's name, passed through SdCardChecker.removeExtension.
        return SdCardChecker.removeExtension(new File(this.videoItems.get(i).getName()).getName());
    }

    public final String getFormattedDate(String path) {
        // File.lastModified is 0 for a missing file, so such a file shows the epoch date.
        return DateFormat.getDateInstance().format(new Date(new File(path).lastModified()));
    }

    public final String getItemPath(int i) {
        return this.videoItems.get(i).getPath();
    }

    public final String toAbsolutePath(String path) {
        return new File(path).getAbsolutePath();
    }

    public final String formatSize(String path) {
        // File.length is 0 for a missing file, so its size shows as zero.
        return String.valueOf(Formatter.formatFileSize(this, new File(path).length()));
    }

    public final void showPopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenu), view);
        try {
            // force the popup to show menu icons
            Field[] declaredFields = popupMenu.getClass().getDeclaredFields();
            int length = declaredFields.length;
            int i = 0;
            // Reflection looks for the "mPopup" field; if it is absent or a call fails, the catch
            // leaves the menu without icons. The menu loaded depends on the anchor's id, and any
            // other anchor shows an empty menu.
            while (true) {
                if (i >= length) {
                    break;
                }
                Field field = declaredFields[i];
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class.forName(menuPopupHelper.getClass().getName()).getMethod("setForceShowIcon", boolean.class).invoke(menuPopupHelper, true);
                    break;
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = popupMenu.getMenuInflater();
        if (view.getId() == R.id.img_toolbarList_more) {
            inflater.inflate(R.menu.hdmxplayermenu_list, popupMenu.getMenu());
        } else if (view.getId() == R.id.img_tbVideoList_actionMore) {
            inflater.inflate(R.menu.hdmxplayermenu_action, popupMenu.getMenu());
        }
        popupMenu.show();
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Properties, share and select are handled; any other id returns false.
        switch (menuItem.getItemId()) {
            case R.id.action_list_action_properties:
                showPropertiesDialog();
                return true;
            case R.id.action_list_action_share:
                shareSelected();
                return true;
            case R.id.action_list_select:
                enterSelectionMode();
                return true;
            default:
                return false;
        }
    }

    /**
     * The hidden name is "." plus the old name in the same folder. hiddenPath is set only when the
     * file exists; for a missing file renameTo gets null and throws NullPointerException, which
     * lockSelection catches.
     */
    public boolean hideFile(File file) {
        File hiddenFile = null;
        if (file.exists()) {
            String parent = file.getParent();
            String name = file.getName();
            hiddenFile = new File(parent, "." + name);
            this.hiddenPath = hiddenFile.getPath();
        }
        return file.renameTo(hiddenFile);
    }

    /**
     * Resolves the path under the tree URI the same way as lockVideosWithUri and deletes that
     * one document. The snackbar count is the size of selectedItems.
     */
    public void deleteVideoViaDocument(Context context, Uri uri, String path) {
        DocumentFile safDocument = DocumentFile.fromTreeUri(context, uri);
        String[] split = new File(path).getPath().split("\\/");
        for (int i = 3; i < split.length; i++) {
            if (safDocument != null) {
                safDocument = safDocument.findFile(split[i]);
            }
        }
        if (safDocument != null && safDocument.delete()) {
            this.mediaScanner.scanFile(path, this);
            // All selected rows are removed from the adapter, not only the row for this path.
            this.videoAdapter.removeItems(this.selectedItems);
            AppUtils.showSnackbar(this, this.recyclerView, String.valueOf(this.selectedItems.size()) + " video is Deleted");
        }
    }

    public void resetGridItemTypes() {
        // Turns grid cells (type 4) back into list rows (type 1); headers are not touched.
        for (int i = 0; i < this.videoItems.size(); i++) {
            if (this.videoItems.get(i).getViewType() == 4) {
                this.videoItems.get(i).setViewType(1);
            }
        }
    }

    public void setGridItemTypes() {
        // Turns list rows (type 1) into grid cells (type 4); setupRecyclerView and the layout
        // toggle run this after the grid headers are inserted.
        for (int i = 0; i < this.videoItems.size(); i++) {
            if (this.videoItems.get(i).getViewType() == 1) {
                this.videoItems.get(i).setViewType(4);
            }
        }
    }

    public final void addToCachedItems(ArrayList<VideoItem> videos) {
        // Appends, so repeated loads leave earlier copies in front, and indexInCached returns the
        // first match.
        this.cachedItems.addAll(videos);
    }

    public final void noOp() {
    }
}
