/*
 * Robolectric tests for videos on a removable card, where the app may change files only through a
 * document-tree grant the user picks. The Card runner adds NoDelete, so File.delete on any name
 * ending in .mp4 returns false without deleting. CardDocuments answers the external storage
 * documents authority by mapping document ids onto files, and its call carries out deletes and
 * renames. card marks the app's first external files folder as removable and mounted and registers
 * the provider; grant clicks the hint, answers the picker with the card's root, idles, then
 * releases the grant so the next action must ask again.
 */
package com.calleno.videoplayer.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calleno.videoplayer.player.activity.HDMXPlayerMainActivity;
import com.calleno.videoplayer.player.activity.HDMXPlayerPrivateList;
import com.calleno.videoplayer.player.activity.HDMXPlayerVideoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.Function;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.AppPrefs;
import unnamed.SdCardChecker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SdCardTest.Card.class)
public class SdCardTest {

    /**
     * As on a phone, File.delete of a video fails in the app's activities (when a test instruments
     * them): only the tree grant may change the card.
     */
    public static class Card extends RobolectricTestRunner {
        public Card(Class<?> type) throws InitializationError {
            super(type);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // Keeps every interceptor the default runner uses and adds NoDelete to them.
            List<Interceptor> all = new ArrayList<>(super.findInterceptors());
            all.add(new NoDelete());
            return all;
        }
    }

    public static class NoDelete extends Interceptor {
        public NoDelete() {
            // Targets calls to File.delete.
            super(new MethodRef(File.class, "delete"));
        }

        static boolean delete(File file) {
            // "a.mp4" and ".a.mp4" both return false and stay on disk; a folder such as "Movies"
            // is really deleted.
            return !file.getName().endsWith(".mp4") && file.delete();
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // The receiver of the intercepted call arrives as the second value and is passed on as
            // the file.
            return (type, file, args) -> delete((File) file);
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // Returns the static delete above for the requested type, so the intercepted call's
            // receiver becomes its File argument.
            return MethodHandles.lookup().findStatic(NoDelete.class, "delete", type);
        }
    }

    static final String STORAGE = "com.android.externalstorage.documents";

    /**
     * A tree URI under the storage authority: "XXXX-XXXX:" is the card's root, "XXXX-XXXX:Movies"
     * a folder below it.
     */
    static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri(STORAGE, id);
    }

    /**
     * The phone's storage documents, as the app walks them: the root of the card "XXXX-XXXX:" is the
     * folder the third "/" segment of the emulated storage's path names.
     */
    public static class CardDocuments extends DeviceHost {
        static File file(String id) {
            // The part after ':' is a path under the parent of the external storage folder:
            // "XXXX-XXXX:Movies" maps to that parent's Movies, and "XXXX-XXXX:" to the parent
            // itself, since the child path is empty.
            return new File(Environment.getExternalStorageDirectory().getParentFile(), id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            // For a children query each row is a child's id; a root id already ends in ':', so
            // "XXXX-XXXX:" + "Movies", but "XXXX-XXXX:Movies" + "/" + "a.mp4". Each row has one
            // value, which fits a one-column projection.
            if (uri.getPath().endsWith("/children")) {
                for (String name : file(id).list()) cursor.addRow(new Object[]{(id.endsWith(":") ? id : id + "/") + name});
            } else {
                // Any other query answers with the document's name.
                cursor.addRow(new Object[]{file(id).getName()});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The target comes from the "uri" extra of the call.
            File file = file(DocumentsContract.getDocumentId(extras.getParcelable("uri")));
            if (method.equals("android:deleteDocument")) {
                // A folder's files are deleted first, one level deep, so the folder itself can be
                // deleted.
                for (File in : file.isDirectory() ? file.listFiles() : new File[0]) in.delete();
                // An empty Bundle means success and null failure, as for a rename below.
                return file.delete() ? new Bundle() : null;
            }
            // Any other method is treated as a rename to "_display_name" in the same folder.
            return file.renameTo(new File(file.getParent(), extras.getString("_display_name"))) ? new Bundle() : null;
        }
    }

    static void card() {
        // The first of the app's external files folders is the one marked as a removable card.
        File card = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // Registered under the storage authority, so the app's document calls and queries reach
        // CardDocuments.
        Robolectric.setupContentProvider(CardDocuments.class, STORAGE);
    }

    @Test
    public void cardFolderAsksForTheCardRootThenLocks() throws Exception {
        card();
        File a = DeviceHost.putVideo("Movies", "a.mp4");
        HDMXPlayerMainActivity home = Phone.start();
        PrivateListTest.row(home.findViewById(R.id.rv_main), 0).findViewById(R.id.img_row_more).performClick();
        PrivateListTest.sheet(home, "exampleBottomSheet", "for_hide");
        PrivateListTest.ok();

        // On the card, confirming the lock shows a hint asking for access before anything is
        // changed.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        hint.findViewById(R.id.tv_sdcard_hint_yes).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Picking a folder below the root is refused: a snackbar asks for the card, the picker
        // opens again, the file is untouched and no URI is saved.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree("XXXX-XXXX:Movies")));
        Phone.idle(0);
        TextView snackbar = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Please select SDCARD", snackbar.getText().toString());
        picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertTrue(a.exists());
        assertNull(new AppPrefs(home).getSdCardUri());

        Uri root = tree("XXXX-XXXX:");
        // The root is accepted, saved and kept as a persisted grant, and the pending lock then
        // runs.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(root));
        Phone.idle(0);
        assertEquals(root.toString(), new AppPrefs(home).getSdCardUri());
        assertEquals(root, home.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(PrivateListTest.hidden(a).exists());
        assertEquals(List.of(PrivateListTest.hidden(a).getPath()), PrivateListTest.locked());
    }

    @Test
    public void cardFolderDeleteRunsOnItsGrantThoughALockWasCancelled() throws Exception {
        card();
        File a = DeviceHost.putVideo("Movies", "a.mp4");
        HDMXPlayerMainActivity home = Phone.start();
        // First a lock whose hint is cancelled, then a delete of the same folder, which shows the
        // hint again.
        for (String option : new String[]{"for_hide", "delete_main"}) {
            PrivateListTest.row(home.findViewById(R.id.rv_main), 0).findViewById(R.id.img_row_more).performClick();
            PrivateListTest.sheet(home, "exampleBottomSheet", option);
            PrivateListTest.ok();
            if (option.equals("for_hide")) ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        }
        grant(home);
        // The folder is gone and nothing is locked: the grant ran the delete only, not the
        // cancelled lock.
        assertFalse(a.getParentFile().exists());
        assertEquals(List.of(), PrivateListTest.locked());
    }

    @Test
    public void cardRootAndExtensionRules() {
        SdCardChecker checker = new SdCardChecker();
        // Only a tree's root on a non-primary volume counts as the card: "primary:" and a folder
        // below the root do not.
        assertTrue(checker.isSdCardUri(tree("XXXX-XXXX:")));
        assertFalse(checker.isSdCardUri(tree("primary:")));
        assertFalse(checker.isSdCardUri(tree("XXXX-XXXX:Movies")));
        // Only the last extension goes: "a.b.mp4" gives "a.b"; a name with no dot, or only a
        // leading one, stays as it is.
        assertEquals("a.b", SdCardChecker.removeExtension("a.b.mp4"));
        assertEquals("noext", SdCardChecker.removeExtension("noext"));
        assertEquals(".hidden", SdCardChecker.removeExtension(".hidden"));
    }

    /** Takes the hint, the only dialog left showing, to the picker, picks the card's root, then lets the grant go. */
    static void grant(Activity screen) {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        // After the yes click no dialog may still be showing, so the picker is the only thing
        // waiting.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
        Uri root = tree("XXXX-XXXX:");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(root));
        // Idles 1100 ms so the work waiting for the grant finishes.
        Phone.idle(1100);
        // Releasing the grant means the next card action has none and must ask again.
        screen.getContentResolver().releasePersistableUriPermission(root, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    @Config(instrumentedPackages = "com.calleno.videoplayer.player.activity", qualifiers = "h2000dp")
    public void checkedCardVideosWaitForOneGrantThenAllAreDone() throws Exception {
        card();
        File[] v = new File[6];
        for (int i = 0; i < v.length; i++) v[i] = DeviceHost.putVideo("Movies", "v" + i + ".mp4");
        DeviceHost.install();
        HDMXPlayerVideoList folder = (HDMXPlayerVideoList) Phone.open(new Intent(RuntimeEnvironment.getApplication(),
                HDMXPlayerVideoList.class).putExtra("FROM", "main_page").putExtra("mName", "Movies"));
        RecyclerView rows = folder.findViewById(R.id.rv_videoList);
        // A delete whose hint is cancelled is not run on the grant a later lock asks for
        PrivateListTest.select(rows, R.id.img_tbVideoList_actionDelete, "v5.mp4");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        // Three rows locked, then one grant for them.
        PrivateListTest.select(rows, R.id.img_tbVideoList_hideMultiple, "v0.mp4", "v1.mp4", "v2.mp4");
        grant(folder);
        // v5 still exists, so the cancelled delete was not run; v0 and v2 now have dotted names.
        assertTrue(v[5].exists() && PrivateListTest.hidden(v[0]).exists() && PrivateListTest.hidden(v[2]).exists());
        assertEquals(3, PrivateListTest.locked().size());

        PrivateListTest.select(rows, R.id.img_tbVideoList_actionDelete, "v3.mp4", "v4.mp4");
        grant(folder);
        assertFalse(v[3].exists() || v[4].exists());
        // Only v5 is left in the folder list, since v0 to v2 are locked and v3 and v4 deleted.
        assertEquals(List.of("v5.mp4"), PrivateListTest.shown(rows));
        TextView snackbar = folder.findViewById(com.google.android.material.R.id.snackbar_text);
        // The count in the message is the two checked videos.
        assertEquals("2 video is Deleted", snackbar.getText().toString());

        HDMXPlayerPrivateList list = (HDMXPlayerPrivateList) Phone.open(new Intent(folder, HDMXPlayerPrivateList.class));
        rows = list.findViewById(R.id.rv_PrivateVideoList);
        // In the private list too, a delete whose hint is cancelled must not run on a later grant.
        PrivateListTest.select(rows, R.id.img_tbVideoList_actionDelete, ".v0.mp4");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        PrivateListTest.select(rows, R.id.img_tbVideoList_hideMultiple, ".v2.mp4");
        grant(list);
        // The grant unlocked .v2 back to v2, and .v0, whose delete was cancelled, stays locked.
        assertTrue(v[2].exists() && PrivateListTest.hidden(v[0]).exists());

        PrivateListTest.select(rows, R.id.img_tbVideoList_actionDelete, ".v0.mp4", ".v1.mp4");
        grant(list);
        assertFalse(PrivateListTest.hidden(v[0]).exists() || PrivateListTest.hidden(v[1]).exists());
        // v2 was already unlocked, so deleting .v0 and .v1 empties both the list and the saved
        // locked list.
        assertEquals(List.of(), PrivateListTest.shown(rows));
        assertEquals(List.of(), PrivateListTest.locked());
    }
}
