/*
 * Lists the videos stored as private in app preferences, shows them in a RecyclerView as a list or
 * a three-column grid, and lets the user unlock or delete them. onCreate loads the stored entries,
 * adds size and duration to those the scanner also finds, and inserts header (type 2) and
 * separator (type 3) rows into videoList, which backs the adapter. Unlocking renames a file by
 * dropping the first character of its name. It renames directly, or through a document-tree grant
 * when the file sits on the volume named privateStorageName. Deleting tries File.delete and falls
 * back to the grant. With no persisted grant, the pending work is parked in fields and static
 * flags, the folder picker opens, and onActivityResult resumes it through onPermissionGranted.
 */
package com.calleno.videoplayer.player.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.R;
import com.calleno.videoplayer.player.classes.HDMXPlayerFloatingService;
import com.calleno.videoplayer.player.classes.HDMXPlayerMyAppClass;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.AppPrefs;
import unnamed.AppUtils;
import unnamed.BottomSheetMenu;
import unnamed.ItemClickListener;
import unnamed.SdCardChecker;
import unnamed.VideoItem;
import unnamed.VideoListAdapter;
import unnamed.VideoScanner;

/**
 * Implements the popup-menu, adapter row and bottom-sheet option callbacks itself, so those events
 * reach methods of this activity directly.
 */
public class HDMXPlayerPrivateList extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, ItemClickListener, BottomSheetMenu.VideoOptionsSheet {
    /**
     * Holds the last result of getStorageNameFromPath; an IOException there leaves the previous
     * value in place.
     */
    public String storageName;
    /**
     * Path of the file whose delete went to requestDeletePermission, set before it checks the
     * persisted grants.
     */
    public String pendingPath;
    /**
     * Parent directory of the first file handed to dispatchFileMove.
     */
    public String parentPath;
    /**
     * Backs the adapter. Video rows are type 1 in list mode and type 4 in grid mode, mixed with
     * header (type 2) and separator (type 3) rows, so an adapter position is an index here, not
     * into the stored list.
     */
    public ArrayList<VideoItem> videoList;
    public VideoListAdapter adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager linearLayoutManager;
    public ImageView viewToggleButton, moreButton, actionMoreButton, deleteButton, closeActionButton, backButton, hideMultipleButton;
    public VideoScanner videoScanner;
    /**
     * 0 selects the list layout and 1 the grid; read from preferences in initFields and saved
     * again on each toggle. Any other value leaves the RecyclerView without an adapter.
     */
    public int viewMode;
    /**
     * Counts each type-3 row inserted; being static it keeps growing across layout rebuilds and
     * activity instances.
     */
    public static int separatorCount;
    public AppUtils appUtils;
    public RelativeLayout toolbarLayout, actionModeToolbar;
    public AppPrefs database;
    /**
     * Target of the most recent unhide rename, read right after the rename to media-scan the new
     * path.
     */
    public File renamedFile;
    public TextView titleText, selectedCountText;
    public Toolbar toolbar;
    public ArrayList<String> knownPaths;
    /**
     * Entries from preferences with type 2 and 3 rows stripped; removeFromUnlocked edits it and
     * deleteSelected saves it back.
     */
    public ArrayList<VideoItem> privateVideos;
    public ArrayList<String> scannedPaths;
    /**
     * Mount segment of the first external root when an SD card is present, null otherwise; files
     * whose mount matches it are renamed through the document-tree grant.
     */
    public String privateStorageName;
    public SdCardChecker sdCardChecker;
    public AlertDialog unlockDialog;
    /**
     * originalList is a snapshot of videoList taken before any separator row is inserted;
     * unlockedList collects the items renamed in one unlockFiles call.
     */
    public ArrayList<VideoItem> originalList, unlockedList;
    public AlertDialog hintDialog;
    /**
     * Items checked in action mode; also reused to hold the single row of a menu action and the
     * files resumed after a grant.
     */
    public ArrayList<VideoItem> selectedList;
    public int selectedCount = 0;
    /**
     * Filled by splitByStorage: items on the private volume and items elsewhere.
     */
    public ArrayList<VideoItem> privateItems, otherItems;
    /**
     * Work parked while the folder picker is open: pendingUnlocks is a copy of the files to move,
     * pendingDeletes collects each file a delete could not finish.
     */
    public ArrayList<VideoItem> pendingUnlocks, pendingDeletes;
    public boolean actionModeActive = false;
    /**
     * Static, so they outlive this instance. unlockPending marks a single-row unlock, and the two
     * awaiting flags record which operation the picker result resumes. fileDeleted reports that at
     * least one delete in the current run succeeded.
     */
    public static boolean unlockPending = false, awaitingUnlockPermission = false, fileDeleted = false;
    public static boolean awaitingDeletePermission = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_private_list);

        // Order matters: bindViews creates originalList and initFields creates the other lists and
        // the preferences object that loadPrivateVideos reads. loadVideos needs privateVideos and
        // scannedPaths, and setupRecyclerLayout needs the filled videoList. An exception stops the
        // remaining steps and shows one toast.
        try {
            bindViews();
            initFields();
            loadStorageName();
            setupToolbar();
            loadPrivateVideos();
            setupMoreButton();
            loadVideos();
            setupRecyclerLayout();
            setupClickListeners();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs 52");
        }
    }

    /**
     * Looks up the toolbar, action-mode bar and list views; also creates originalList, which
     * addToOriginal later fills.
     */
    public final void bindViews() {
        recyclerView = findViewById(R.id.rv_PrivateVideoList);
        viewToggleButton = findViewById(R.id.img_toolbar);
        titleText = findViewById(R.id.tv_toolbar);
        moreButton = findViewById(R.id.img_toolbarList_more);
        toolbarLayout = findViewById(R.id.rl_toolBarVideoList);
        actionModeToolbar = findViewById(R.id.rl_toolBarVideoList_actionMode);
        closeActionButton = findViewById(R.id.img_toolBarVideoList_actionClose);
        deleteButton = findViewById(R.id.img_tbVideoList_actionDelete);
        actionMoreButton = findViewById(R.id.img_tbVideoList_actionMore);
        backButton = findViewById(R.id.img_tbList_back);
        selectedCountText = findViewById(R.id.tv_tbSelected);
        originalList = new ArrayList<>();
        hideMultipleButton = findViewById(R.id.img_tbVideoList_hideMultiple);
    }

    public final void setupMoreButton() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
    }

    /**
     * Replaces privateVideos with the stored list and strips any type 2 or 3 rows from it; the
     * unlock paths save videoList, which carries those rows.
     */
    public final void loadPrivateVideos() {
        privateVideos = database.getPrivateVideos();
        removeUnlockedSeparators();
    }

    /**
     * Grid mode inserts the grid separators and switches video rows to type 4 before the emptiness
     * check; list mode only touches videoList when it has rows. With an empty list no adapter is
     * set, and the toggle button's listener then does nothing.
     */
    public final void setupRecyclerLayout() {
        if (viewMode == 1) {
            addGridSeparators();
            setGridItemTypes();
            if (videoList != null && !videoList.isEmpty()) {
                adapter = new VideoListAdapter(videoList, this, false);
                // Three spans per row, so a grid video row takes one column and three videos fill
                // a row.
                GridLayoutManager manager = new GridLayoutManager(this, 3);
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // rows of type 2 and 3 take the full width of the grid
                        final int itemViewType = adapter.getItemViewType(position);
                        return (itemViewType == 2 || itemViewType == 3) ? 3 : 1;
                    }
                });
                manager.setOrientation(RecyclerView.VERTICAL);
                // The view cache is sized to the whole list, so scrolled-off rows are kept rather
                // than recycled.
                recyclerView.setItemViewCacheSize(videoList.size());
                recyclerView.setLayoutManager(manager);
                recyclerView.setAdapter(adapter);
                adapter.setItemClickListener(this);
            }
        } else if (viewMode == 0) {
            if (videoList != null && !videoList.isEmpty()) {
                addListSeparators();
                adapter = new VideoListAdapter(videoList, this, true);
                linearLayoutManager = new LinearLayoutManager(this);
                recyclerView.setItemViewCacheSize(videoList.size());
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(adapter);
                adapter.setItemClickListener(this);
            }
        }
    }

    public final void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_videoListPrivate);
        setSupportActionBar(toolbar);
        titleText.setText(R.string.private_video);
    }

    /**
     * Steps back one index after each removal so the element shifted into the removed slot is
     * checked too; for example types [1, 2, 3, 1] become [1, 1]. A null or empty list is left as
     * is.
     */
    public final void removeUnlockedSeparators() {
        try {
            if (privateVideos != null && !(privateVideos.size() < 1)) {

                for (int j = 0; j < privateVideos.size(); j++) {

                    if (privateVideos.get(j).getType() == 2) {
                        privateVideos.remove(j--);
                    } else if (privateVideos.get(j).getType() == 3) {
                        privateVideos.remove(j--);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();


        }
    }

    @SuppressLint("WrongConstant")
    public final void removeSeparators() {
        try {
            // Same removal as removeUnlockedSeparators but on videoList, and lists with one row or
            // fewer are skipped.
            if (videoList != null && !(videoList.size() <= 1)) {

                for (int j = 0; j < videoList.size(); j++) {
                    if (videoList.get(j).getType() == 2) {
                        videoList.remove(j--);
                    } else if (videoList.get(j).getType() == 3) {
                        videoList.remove(j--);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "some error remove", Toast.LENGTH_SHORT).show();
        }
    }

    // list rows (type 1) become grid rows (type 4)
    public void setGridItemTypes() {
        // Header and separator rows keep types 2 and 3, so only video rows change.
        for (int j = 0; j < videoList.size(); j++) {
            if (videoList.get(j).getType() == 1) {
                videoList.get(j).setType(4);
            }
        }
    }

    // grid rows (type 4) become list rows (type 1)
    public void resetGridItemTypes() {
        for (int j = 0; j < videoList.size(); j++) {
            if (videoList.get(j).getType() == 4) {
                videoList.get(j).setType(1);
            }
        }
    }


    /**
     * Builds videoList from privateVideos, comparing each scanned video's name with the stored
     * path. A stored entry found among the scanned names copies duration, name, id and size from
     * the first matching scanned item, while one not found gets zero size and duration. When the
     * scan returns nothing, each stored entry is added with only name, path and id text.
     */
    public final void loadVideos() {
        videoList.clear();

        videoScanner = new VideoScanner(this);
        for (int i = 0; i < videoScanner.getVideos().size(); i++) {

            String fileLocation = videoScanner.getVideos().get(i).getName();


            scannedPaths.add(fileLocation);
        }
        if (scannedPaths.isEmpty()) {
            if (privateVideos != null && !privateVideos.isEmpty()) {
                for (int i = 0; i < privateVideos.size(); i++) {

                    VideoItem video = new VideoItem();
                    video.setName(privateVideos.get(i).getName());
                    video.setPath(privateVideos.get(i).getPath());
                    video.setIdText(String.valueOf(privateVideos.get(i).getId()));
                    video.setType(1);

                    videoList.add(video);

                }
            }

        } else {
            if (privateVideos != null && !privateVideos.isEmpty()) {
                for (int i = 0; i < privateVideos.size(); i++) {
                    // contains only gates the inner search; the inner loop still looks for the
                    // scanned item whose name equals the path, skipping items with a null name.
                    if (scannedPaths.contains(privateVideos.get(i).getPath())) {
                        for (VideoItem video : videoScanner.getVideos()) {

                            if (video.getName() != null) {
                                if (video.getName().equals(privateVideos.get(i).getPath())) {

                                    VideoItem matched = new VideoItem();
                                    matched.setDuration(video.getDuration());
                                    matched.setName(video.getName());
                                    matched.setId(video.getId());
                                    matched.setSize(video.getSize());
                                    matched.setPath(privateVideos.get(i).getPath());
                                    // The stored id travels as text alongside the scanner id set
                                    // above.
                                    matched.setIdText(String.valueOf(privateVideos.get(i).getId()));
                                    matched.setType(1);

                                    videoList.add(matched);

                                    break;
                                }
                            }
                        }

                    } else {

                        VideoItem video = new VideoItem();
                        video.setName(privateVideos.get(i).getName());
                        video.setSize(0);
                        video.setPath(privateVideos.get(i).getPath());
                        video.setIdText(String.valueOf(privateVideos.get(i).getId()));
                        video.setDuration(0);
                        video.setType(1);
                        videoList.add(video);

                    }


                }
            }
        }
        // Taken before any separator is added, so originalList holds video rows only;
        // findIndexInOriginal relies on this.
        addToOriginal(videoList);

        for (int j = 0; j < videoScanner.getVideos().size(); j++) {
            String fileLocation = videoScanner.getVideos().get(j).getName();
            if (knownPaths.contains(fileLocation)) {

            }
        }
    }

    /**
     * Trace with six videos v0 to v5: at j 1 a header goes in at index 1, the counter reaches 5 at
     * j 4 and a separator goes in at index 4, giving [v0, H, v1, v2, S, v3, v4, v5]. The counter
     * includes inserted rows and the loop runs over the growing list, so later separators land at
     * indexes 9, 14 and so on.
     */
    public final void addListSeparators() {
        // Clears rows of types 2 and 3 first, so calling this after the grid layout or a second
        // time does not stack rows.
        removeSeparators();

        if (videoList != null && !(videoList.size() <= 1)) {

            int count = 0;
            for (int j = 0; j < videoList.size(); j++) {
                if (j == 1) {
                    VideoItem video = new VideoItem();
                    video.setType(2);
                    videoList.add(1, video);
                }

                count = count + 1;
                if (count == 5) {

                    separatorCount = separatorCount + 1;
                    VideoItem video = new VideoItem();
                    video.setType(3);
                    videoList.add(j, video);
                    count = 0;
                }
            }
        }
    }

    /**
     * The header goes in at index 3 after the first row of three, the first separator at index 10
     * and then every tenth index (20, 30, ...). With grid spans this gives 3 videos, a full-width
     * header, 6 videos, a separator, then 9 videos between later separators, so each row before a
     * full-width row is filled. The header appears only once videoList reaches four rows.
     */
    public final void addGridSeparators() {
        removeSeparators();

        if (videoList != null && !(videoList.size() <= 1)) {

            // rowIndex tells the first separator, at counter 11 because the header was counted,
            // from later ones at counter 10.
            int rowIndex = 1;
            int count = 0;
            for (int j = 0; j < videoList.size(); j++) {

                if (j == 3) {
                    VideoItem video = new VideoItem();
                    video.setType(2);
                    videoList.add(3, video);
                }

                count = count + 1;
                if (rowIndex == 1) {
                    if (count == 11) {
                        separatorCount = separatorCount + 1;
                        VideoItem video = new VideoItem();
                        video.setType(3);
                        videoList.add(j, video);
                        rowIndex = 2;

                        count = 0;
                    }
                } else {
                    if (count == 10) {
                        separatorCount = separatorCount + 1;
                        VideoItem video = new VideoItem();
                        video.setType(3);
                        videoList.add(j, video);

                        count = 0;
                    }
                }

            }
        }
    }

    public final void setupClickListeners() {
        try {
            viewToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (adapter != null) {
                            // toggleLayout's result picks the new layout: true switches to the
                            // list, false to the grid. The mode is saved so the next onCreate
                            // opens in the same layout.
                            if (adapter.toggleLayout()) {
                                addListSeparators();
                                resetGridItemTypes();
                                database.setViewMode(0);
                                viewToggleButton.setImageResource(R.drawable.ic_view_list);
                                linearLayoutManager = new LinearLayoutManager(HDMXPlayerPrivateList.this);
                                recyclerView.setLayoutManager(linearLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());

                            } else {
                                addGridSeparators();
                                setGridItemTypes();
                                database.setViewMode(1);
                                viewToggleButton.setImageResource(R.drawable.ic_view_grid);

                                GridLayoutManager manager = new GridLayoutManager(HDMXPlayerPrivateList.this, 3);

                                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        final int itemViewType = adapter.getItemViewType(position);
                                        return (itemViewType == 2 || itemViewType == 3) ? 3 : 1;
                                    }
                                });
                                manager.setOrientation(RecyclerView.VERTICAL);

                                recyclerView.setLayoutManager(manager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                            }
                            // One full refresh covers both the changed row types and the inserted
                            // or removed separator rows.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onBackPressed();
                }
            });
            actionMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false with position 0 makes deleteSelected act on the current selection
                    // rather than one row.
                    showDeleteDialog(false, 0);
                }
            });

            closeActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitActionMode();
                }
            });

            hideMultipleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears any leftover single-row flag so processSelection takes the selection
                    // path.
                    unlockPending = false;
                    showUnlockDialog(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    /**
     * Runs after both unlock dialog buttons and at the end of deleteSelected, so those steps must
     * finish with selectedList before it is cleared.
     */
    public final void exitActionMode() {
        selectedList.clear();
        selectedCount = 0;
        actionModeActive = false;
        toolbarLayout.setVisibility(View.VISIBLE);
        actionModeToolbar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    public final void enterActionMode() {
        // Refuses with a toast when videoList is empty.
        if (!videoList.isEmpty()) {
            actionModeActive = true;
            toolbarLayout.setVisibility(View.GONE);
            actionModeToolbar.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            AppUtils.showToast(this, "No Folder available");
        }
    }

    /**
     * Called by the bottom sheet; clickPosition is the videoList index that onItemClick put into
     * its bundle. The properties option does nothing here.
     */
    @Override
    public void onOptionSelected(String option, int clickPosition) {
        switch (option) {
            case "properties_private":
                break;

            case "unlock_private":
                unlockPending = true;
                showUnlockDialog(clickPosition);
                break;

            case "delete_private":
                showDeleteDialog(true, clickPosition);
                break;
        }
    }

    /**
     * position is used only when unlockPending is set; the multi-select button passes 0.
     */
    public final void showUnlockDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HDMXPlayerPrivateList.this, R.style.MyDialogTheme);
        builder.setTitle(R.string.unLock);
        builder.setMessage(R.string.unlock_des);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // processSelection runs before exitActionMode because exitActionMode clears
                // selectedList.
                processSelection(position);
                exitActionMode();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                unlockDialog.dismiss();
                exitActionMode();
            }
        });
        unlockDialog = builder.create();
        unlockDialog.show();
    }

    public final void processSelection(int position) {

        // unlockPending is set only by the single-item "unlock_private" option. The selection is
        // then replaced by the clicked row. The multi-select button clears the flag and goes to
        // splitByStorage.
        if (unlockPending) {

            unlockPending = false;
            if (selectedList != null) {
                selectedList.clear();
                selectedList.add(videoList.get(position));
                dispatchFileMove(selectedList);
            }
        } else {
            splitByStorage(selectedList);
        }
    }

    /**
     * Only the first item's folder picks the route, which fits its single caller passing one row.
     * getStorageNameFromPath takes the parent again, so the parent /storage/X/Movies of
     * /storage/X/Movies/.a.mp4 yields X, the same volume segment as the file itself.
     */
    public final void dispatchFileMove(ArrayList<VideoItem> selectedList) {

        if (selectedList == null || selectedList.isEmpty()) return;

        File file = new File(selectedList.get(0).getPath());
        parentPath = String.valueOf(file.getParentFile());

        String mount = getStorageNameFromPath(parentPath);

        // When no SD card was found privateStorageName is null, equalsIgnoreCase returns false and
        // the direct rename is used.
        if (mount.equalsIgnoreCase(privateStorageName)) {
            moveWithPermission(selectedList);
        } else {
            unlockFiles(selectedList);
        }
    }


    /**
     * Items off the private volume are renamed directly first; the rest go to the grant path,
     * which may stop to open the folder picker.
     */
    public final void splitByStorage(ArrayList<VideoItem> selectedList) {
        // Both lists are fields reused across calls, so they are emptied first.
        privateItems.clear();
        otherItems.clear();


        for (int i = 0; i < selectedList.size(); i++) {
            String mount =
                    getStorageNameFromPath(selectedList.get(i).getPath());

            if (mount.equalsIgnoreCase(privateStorageName)) {
                privateItems.add(selectedList.get(i));
            } else {
                otherItems.add(selectedList.get(i));
            }
        }

        if (otherItems != null && !otherItems.isEmpty()) {
            unlockFiles(otherItems);
        }
        if (privateItems != null && !privateItems.isEmpty()) {
            moveWithPermission(privateItems);
        }
    }

    /**
     * Each successful rename media-scans the new path, drops the item from videoList, saves
     * videoList as the stored list and reloads privateVideos from it. A failed rename leaves the
     * item as it is with no message. The adapter's rows are removed a second later through
     * refreshAdapterDelayed rather than at once.
     */
    public final void unlockFiles(ArrayList<VideoItem> filesToUnlock) {
        try {
            // Cleared per call, so it holds only this call's renamed items.
            unlockedList.clear();

            for (int i = 0; i < filesToUnlock.size(); i++) {
                File file = new File(filesToUnlock.get(i).getPath());
                if (unhideFile(file)) {
                    unlockedList.add(filesToUnlock.get(i));

                    appUtils.scanFile(renamedFile.getAbsolutePath(), this);
                    videoList.remove(filesToUnlock.get(i));
                    database.savePrivateVideos(videoList);
                    loadPrivateVideos();
                    refreshAdapterDelayed(unlockedList);
                    AppUtils.showSnackbar(this, recyclerView, "Video is unlock");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    /**
     * Drops exactly one leading character and renames in the same folder: .abc.mp4 becomes
     * abc.mp4. renamedFile is set even when the rename fails.
     */
    public final boolean unhideFile(File file) {
        String hiddenName = file.getName();                // .abc.mp4

        String directory = file.getParent();
        String visibleName = hiddenName.substring(1);      // abc.mp4

        renamedFile = new File(directory, visibleName);
        return file.renameTo(renamedFile);
    }

    public void refreshAdapterDelayed(ArrayList<VideoItem> unlockedVideos) {
        // The Handler is bound to the calling thread's looper and runs the removal 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("PrivateList", "run: " + String.valueOf(unlockedVideos));
                adapter.removeItems(unlockedVideos);
            }
        }, 1000);
    }

    /**
     * Uses the first persisted grant as the tree root.
     */
    public final void moveWithPermission(ArrayList<VideoItem> filesToUnlock) {

        try {
            List<UriPermission> persisted =
                    getContentResolver().getPersistedUriPermissions();

            if (persisted.size() > 0) {

                Uri treeUri = persisted.get(0).getUri();
                moveWithUri(filesToUnlock, treeUri);
            } else {
                // With no grant, the move waits for the folder picker. onPermissionGranted then
                // resumes it with a copy of the list passed in here.
                pendingUnlocks = new ArrayList<>(filesToUnlock);
                awaitingDeletePermission = false;
                awaitingUnlockPermission = true;
                showSdCardHintDialog();

            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    /**
     * Goes through filesToUnlock by index. A file whose path is not found under the tree is
     * skipped, and a non-numeric id ends the whole loop after one error toast.
     */
    public final void moveWithUri(ArrayList<VideoItem> filesToUnlock, Uri treeUri) {

        int i = 0;
        while (i < filesToUnlock.size()) {
            try {
                // Created anew for each file so every walk starts at the tree root.
                DocumentFile document =
                        DocumentFile.fromTreeUri(this, treeUri);

                File source = new File(filesToUnlock.get(i).getPath());
                int id = Integer.parseInt(String.valueOf(filesToUnlock.get(i).getId()));
                String relative = source.getPath();

                // Example: "/storage/X/Movies/.a.mp4" splits into ["", "storage", "X", "Movies",
                // ".a.mp4"]. The walk visits "Movies" and then ".a.mp4" from the tree root, so the
                // picked tree must be the volume root. A missing segment leaves document null and
                // the file is skipped.
                String[] parts = relative.split("\\/");

                // walk down from the tree root, skipping the "/storage/<volume>" prefix
                for (int j = 3; j < parts.length; j++) {
                    if (document != null) {
                        document = document.findFile(parts[j]);
                    }
                }

                if (document != null) {
                    unhideAndUpdate(
                            new File(filesToUnlock.get(i).getPath()),
                            document,
                            filesToUnlock.get(i).getPath(),
                            i,
                            filesToUnlock
                    );
                }

                i++;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                showGenericError();
                break;
            }
        }
    }

    /**
     * Renames through the DocumentFile with only the new display name, so the file stays in its
     * folder. On success it media-scans the new path, removes the item from videoList by its
     * position in filesToUnlock, saves and reloads the stored list, and attaches a fresh adapter
     * instead of the delayed removal unlockFiles uses. A failed rename changes nothing.
     */
    public final void unhideAndUpdate(
            File hiddenFile,
            DocumentFile document,
            String hiddenPath,
            int position,
            ArrayList<VideoItem> filesToUnlock
    ) {
        try {
            String hiddenName = hiddenFile.getName();

            String directory = hiddenFile.getParent();
            String visibleName = hiddenName.substring(1);

            renamedFile = new File(directory, visibleName);

            if (document.renameTo(renamedFile.getName())) {

                appUtils.scanFile(renamedFile.getAbsolutePath(), this);

                videoList.remove(filesToUnlock.get(position));

                database.savePrivateVideos(videoList);
                loadPrivateVideos();
                adapter = new VideoListAdapter(videoList, this, true);
                recyclerView.setItemViewCacheSize(videoList.size());
                recyclerView.setAdapter(adapter);
                adapter.setItemClickListener(this);
                adapter.notifyDataSetChanged();

                AppUtils.showSnackbar(this, recyclerView, "Video is unlock");

            }

        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }


    /**
     * With a persisted grant, the delete runs only if the first grant's URI equals the one stored
     * by takePersistablePermission; if they differ the file is neither deleted nor queued.
     * position indexes selectedList.
     */
    public final void requestDeletePermission(String filePath, int position) {
        try {
            pendingPath = filePath;
            List<UriPermission> persisted =
                    getContentResolver().getPersistedUriPermissions();
            if (persisted.size() > 0) {
                if (hasPersistedPermission(persisted)) {
                    Uri treeUri = persisted.get(0).getUri();
                    deleteWithUriPermission(this, treeUri, pendingPath, position);
                }
            } else {
                // Every file waiting for the grant is kept; the picker is asked for once.
                pendingDeletes.add(selectedList.get(position));
                awaitingUnlockPermission = false;
                awaitingDeletePermission = true;
                if (pendingDeletes.size() == 1) showSdCardHintDialog();

            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }

    }


    /**
     * Delete runs deleteSelected, which ends by leaving action mode; Cancel leaves action mode at
     * once.
     */
    public final void showDeleteDialog(final boolean singleRow, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HDMXPlayerPrivateList.this, R.style.MyDialogTheme);
        builder.setTitle(R.string.delete_dialog);
        builder.setMessage(R.string.delete_message);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteSelected(singleRow, position);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                exitActionMode();

            }
        });
        builder.create().show();
    }

    /**
     * Deletes each selected file through deleteFile with its index in selectedList, then saves
     * privateVideos, from which removeFromUnlocked has dropped the deleted entries. After a grant,
     * onPermissionGranted refills selectedList from pendingDeletes and calls this again with
     * false.
     */
    public final void deleteSelected(boolean singleRow, int position) {
        try {
            if (singleRow) {
                // singleRow is true for the single-row menu option. The selection is then replaced by
                // that row, and only when privateVideos is not empty.
                if (selectedList != null && privateVideos != null && !privateVideos.isEmpty()) {
                    selectedList.clear();
                    selectedList.add(videoList.get(position));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
            return;
        }

        if (selectedList == null || selectedList.isEmpty()) {
            Toast.makeText(HDMXPlayerPrivateList.this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
        } else {
            // Cleared before the loop so it ends up holding only the files this run could not
            // delete; on a rerun selectedList already holds its former contents.
            pendingDeletes.clear();
            for (int i = 0; i < selectedList.size(); i++) {
                String path = selectedList.get(i).getPath();
                deleteFile(path, i);
            }
            // fileDeleted is static and set by deleteFile or deleteWithUriPermission. A delete
            // that is waiting for the folder picker has not set it yet; onPermissionGranted runs
            // it again. Rows of files still there stay.
            if (fileDeleted) {
                fileDeleted = false;
                database.savePrivateVideos(privateVideos);
                // Walks backward so removals do not shift rows not yet checked; with [a, b, c]
                // where only b still exists, b goes and a and c are removed from the adapter.
                for (int i = selectedList.size() - 1; i >= 0; i--) {
                    if (new File(selectedList.get(i).getPath()).exists()) selectedList.remove(i);
                }
                adapter.removeItems(selectedList);
                AppUtils.showSnackbar(HDMXPlayerPrivateList.this, recyclerView, "Video is deleted");

            }
        }

        exitActionMode();
    }

    /**
     * Directories are skipped without a message. A successful delete drops the matching stored
     * entries, media-scans the old path and sets fileDeleted.
     */
    public final void deleteFile(String path, final int position) {
        try {
            File file = new File(path);
            if (!file.isDirectory()) {
                boolean deleted = file.delete();
                if (deleted) {

                    removeFromUnlocked(position);
                    appUtils.scanFile(path, this);

                    fileDeleted = true;

                } else {
                    // requestDeletePermission keeps the row for the resume after the picker, since
                    // the grant arrives later in onActivityResult.
                    requestDeletePermission(path, position);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree as moveWithUri does, from the fourth path segment down, so
     * /storage/X/Movies/a.mp4 visits Movies then a.mp4 under the root. A missing segment or a
     * failed delete leaves fileDeleted as it was.
     */
    public void deleteWithUriPermission(
            Context context,
            Uri rootTreeUri,
            String fullFilePath,
            int position
    ) {
        DocumentFile parent =
                DocumentFile.fromTreeUri(context, rootTreeUri);

        File targetFile = new File(fullFilePath);
        String[] parts = targetFile.getPath().split("\\/");

        for (int i = 3; i < parts.length; i++) {
            if (parent != null) {
                parent = parent.findFile(parts[i]);
            }
        }

        if (parent != null && parent.delete()) {

            appUtils.scanFile(fullFilePath, this);

            removeFromUnlocked(position);
            fileDeleted = true;

        }
    }

    /**
     * Removes privateVideos entries whose path matches the selected row at position, ignoring
     * case; position indexes selectedList, not videoList.
     */
    public final void removeFromUnlocked(final int position) {
        try {
            for (int i = 0; i < privateVideos.size(); i++) {
                if (privateVideos.get(i).getPath().equalsIgnoreCase(selectedList.get(position).getPath())) {

                    privateVideos.remove(i);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }


    public final void openFolderPicker() {
        Intent intent =
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Request code 99 is the one onActivityResult accepts.
        startActivityForResult(intent, 99);
    }


    /**
     * In the delete branch selectedList was emptied by exitActionMode when the first run ended, so
     * after addAll it holds just the queued files. treeUri is used only by the unlock branch; the
     * delete rerun reads the grant from the persisted list.
     */
    public final void onPermissionGranted(Uri treeUri) {

        // The static flags record which operation asked for the grant; each request clears the
        // other flag, so only the last one asked for runs.
        if (awaitingDeletePermission) {
            awaitingDeletePermission = false;
            selectedList.addAll(pendingDeletes);
            deleteSelected(false, 0);
        } else if (awaitingUnlockPermission) {
            awaitingUnlockPermission = false;
            moveWithUri(pendingUnlocks, treeUri);
        }
    }

    @SuppressLint("WrongConstant")
    public final void takePersistablePermission(Intent data) {
        try {
            Uri rootTreeUri = data.getData();

            database.setSdCardUri(rootTreeUri.toString());

            getContentResolver().takePersistableUriPermission(rootTreeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    /**
     * Choosing the SD card opens the picker. Cancelling only dismisses with a toast, and the
     * pending lists and awaiting flags stay as they were.
     */
    public final void showSdCardHintDialog() {
        try {
            View hintScreen =
                    getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(HDMXPlayerPrivateList.this, R.style.MyDialogTheme);

            TextView chooseSdcard = hintScreen.findViewById(R.id.tv_sdcard_hint_yes);
            TextView cancel = hintScreen.findViewById(R.id.tv_sdcard_hint_cancel);

            builder.setView(hintScreen);

            chooseSdcard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolderPicker();
                    hintDialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hintDialog.dismiss();
                    Toast.makeText(HDMXPlayerPrivateList.this, "Failed", Toast.LENGTH_SHORT).show();
                }
            });
            hintDialog = builder.create();
            hintDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    public final void addToOriginal(ArrayList<VideoItem> videoList) {
        try {
            originalList.addAll(videoList);
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    /**
     * Compares only the first persisted grant with the stored URI string; a stored null never
     * matches because equals(null) is false.
     */
    public boolean hasPersistedPermission(List<UriPermission> persisted) {
        String chosenUri = database.getSdCardUri();
        String grantedUri = persisted.get(0).getUri().toString();
        if (grantedUri.equals(chosenUri)) {
            return true;
        }
        return false;
    }

    /**
     * pendingUnlocks is not created here; moveWithPermission assigns it when a grant is missing.
     */
    public final void initFields() {
        database = new AppPrefs(this);
        knownPaths = new ArrayList<>();
        scannedPaths = new ArrayList<>();
        videoList = new ArrayList<>();
        privateVideos = new ArrayList<>();
        selectedList = new ArrayList<>();
        appUtils = new AppUtils();
        privateItems = new ArrayList<>();
        otherItems = new ArrayList<>();
        sdCardChecker = new SdCardChecker();
        unlockedList = new ArrayList<>();
        pendingDeletes = new ArrayList<>();
        viewMode = database.getViewMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an accepted picker result with data is handled; a cancelled picker returns with
        // nothing done.
        if (resultCode == RESULT_OK && requestCode == 99 && data != null) {
            try {
                Uri selectedUri = data.getData();
                if (selectedUri == null) return;
                // A folder the checker rejects reopens the picker with a prompt, so the user stays
                // in the picker until an accepted tree is chosen or it is cancelled.
                if (sdCardChecker.isSdCardUri(selectedUri)) {

                    // The grant is taken and stored before resuming, because the delete rerun
                    // finds it through getPersistedUriPermissions and hasPersistedPermission.
                    takePersistablePermission(data);
                    onPermissionGranted(selectedUri);
                } else {
                    AppUtils.showSnackbar(this, recyclerView, "Please select SDCARD");
                    openFolderPicker();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showGenericError();
            }
        }
    }

    public void showGenericError() {
        AppUtils.showToast(this, "Some error occurs 55");
    }

    /**
     * A tap on the row card stops the floating service if it is running, leaves action mode and
     * opens the player with videoList and the clicked row's index in originalList. A tap on the
     * row's more icon opens the bottom sheet with the row's name and its videoList index.
     */
    @Override
    public void onItemClick(final View view, int position) {

        try {
            if (view.getId() == R.id.cv_row_videoList) {
                if (isServiceRunning(this)) {
                    stopService(new Intent(this, HDMXPlayerFloatingService.class));
                }
                exitActionMode();
                Intent intent = new Intent(HDMXPlayerPrivateList.this, HDMXPlayerPlayer.class);
                intent.putExtra("video_list_private", videoList);
                intent.putExtra("video_position_private", findIndexInOriginal(position));
                intent.putExtra("FROM", "private_list");
                HDMXPlayerMyAppClass.startActivityWithAd(this, intent);

            } else {
                if (view.getId() == R.id.img_row_more_videoList) {
                    Bundle bundle = new Bundle();
                    BottomSheetMenu bottomSheetMenu = new BottomSheetMenu();
                    bundle.putString("FROM", "private");
                    bundle.putString("name", videoList.get(position).getName());
                    bundle.putInt("click_position", position);
                    bottomSheetMenu.setArguments(bundle);
                    bottomSheetMenu.show(getSupportFragmentManager(), "bottom_view_video_list");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    @Override
    public void onItemLongClick(View v, int position) {
        enterActionMode();
    }

    /**
     * view must be the row's CheckBox. selectedCount is kept beside selectedList rather than read
     * from its size; unchecking removes the first equal item.
     */
    public void onItemCheckChanged(View view, int position) {
        final CheckBox checkBox = (CheckBox) view;
        if (checkBox.isChecked()) {
            selectedList.add(videoList.get(position));
            selectedCount = selectedCount + 1;
            updateSelectedCount(selectedCount);
        } else {
            selectedList.remove(videoList.get(position));
            selectedCount = selectedCount - 1;
            updateSelectedCount(selectedCount);
        }
    }

    /**
     * For 3 the label reads 3 items selected with two spaces, from the MessageFormat pattern.
     */
    public void updateSelectedCount(int selectedCount) {
        if (selectedCount == 0) {
            selectedCountText.setText(R.string.zero_item);
        } else {
            selectedCountText.setText(MessageFormat.format("{0}  items selected", selectedCount));
        }
    }

    /**
     * Maps an adapter position, which counts header and separator rows, to an index in
     * originalList by path, ignoring case. In list mode with videos v0 to v5, position 5 holds v3
     * and maps to 3. Returns 0 when no path matches.
     */
    public int findIndexInOriginal(int clickedIndex) {

        String clickedPath = "";
        if (videoList != null && !videoList.isEmpty() && clickedIndex < videoList.size()) {
            clickedPath = videoList.get(clickedIndex).getPath();
        }

        if (originalList == null) return 0;

        for (int j = 0; j < originalList.size(); j++) {
            try {
                if (clickedPath.equalsIgnoreCase(originalList.get(j).getPath())) {
                    return j;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showGenericError();
                break;
            }
        }

        return 0;
    }

    /**
     * Serves both toolbars; the clicked view's id picks the menu, and the action menu hides its
     * first two items.
     */
    public final void showPopupMenu(View view) {
        try {
            Context wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
            PopupMenu popupMenu = new PopupMenu(wrapper, view);
            try {
                // force the popup to show menu icons
                for (Field field : popupMenu.getClass().getDeclaredFields()) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popupMenu);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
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
                popupMenu.getMenu().getItem(0).setVisible(false);
                popupMenu.getMenu().getItem(1).setVisible(false);
            }
            popupMenu.show();

        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    /**
     * Share and properties consume the click without doing anything; other ids return false and
     * are left to the menu.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_list_select:
                enterActionMode();
                return true;

            case R.id.action_list_action_share:
            case R.id.action_list_action_properties:
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Takes the segment after /storage of the first external root, so /storage/X gives X. Without
     * an SD card privateStorageName stays null.
     */
    public void loadStorageName() {
        try {
            if ((AppUtils.hasSdCard(this))) {

                String[] storage = HDMXPlayerMainActivity.getExternalStorageRoots(HDMXPlayerPrivateList.this);
                privateStorageName = storage[0].split(Pattern.quote("/"))[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    /**
     * Resolves the canonical path and returns the third segment of its parent split on slashes:
     * /storage/X/Movies/a.mp4 gives X, and /storage/emulated/0/a.mp4 gives emulated.
     */
    public String getStorageNameFromPath(String filePath) {
        try {
            File f = new File(filePath);
            storageName = f.getCanonicalFile().getParent().split(Pattern.quote("/"))[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return storageName;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks for the floating service's class name among the running services; a SecurityException
     * shows a toast and returns the value found so far.
     */
    public final boolean isServiceRunning(Context context) {
        boolean running = false;
        try {
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo service :
                    manager.getRunningServices(Integer.MAX_VALUE)) {

                try {
                    if (HDMXPlayerFloatingService.class.getName()
                            .equals(service.service.getClassName())) {
                        running = true;
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                    AppUtils.showToast(getApplicationContext(),
                            "Some Error Occurs 53");
                    return running;
                }
            }

        } catch (SecurityException e) {
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(),
                    "Some Error Occurs 54");
        }

        return running;
    }
}
