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

import com.calleno.videoplayer.player.activity.HDMXPlayerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

import unnamed.AppPrefs;
import unnamed.SdCardChecker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdCardTest {

    static final String STORAGE = "com.android.externalstorage.documents";

    static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri(STORAGE, id);
    }

    /**
     * The phone's storage documents, as the app walks them: the root of the card "XXXX-XXXX:" is the
     * folder the third "/" segment of the emulated storage's path names.
     */
    public static class CardDocuments extends DeviceHost {
        static File file(String id) {
            return new File(Environment.getExternalStorageDirectory().getParentFile(), id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().endsWith("/children")) {
                for (String name : file(id).list()) cursor.addRow(new Object[]{(id.endsWith(":") ? id : id + "/") + name});
            } else {
                cursor.addRow(new Object[]{file(id).getName()});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            File file = file(DocumentsContract.getDocumentId(extras.getParcelable("uri")));
            return file.renameTo(new File(file.getParent(), extras.getString("_display_name"))) ? new Bundle() : null;
        }
    }

    @Test
    public void cardFolderAsksForTheCardRootThenLocks() throws Exception {
        File card = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(CardDocuments.class, STORAGE);
        File a = DeviceHost.putVideo("Movies", "a.mp4");
        HDMXPlayerMainActivity home = Phone.start();
        PrivateListTest.row(home.findViewById(R.id.rv_main), 0).findViewById(R.id.img_row_more).performClick();
        PrivateListTest.sheet(home, "exampleBottomSheet", "for_hide");
        PrivateListTest.ok();

        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        hint.findViewById(R.id.tv_sdcard_hint_yes).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree("XXXX-XXXX:Movies")));
        Phone.idle(0);
        TextView snackbar = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Please select SDCARD", snackbar.getText().toString());
        picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertTrue(a.exists());
        assertNull(new AppPrefs(home).getSdCardUri());

        Uri root = tree("XXXX-XXXX:");
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(root));
        Phone.idle(0);
        assertEquals(root.toString(), new AppPrefs(home).getSdCardUri());
        assertEquals(root, home.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(PrivateListTest.hidden(a).exists());
        assertEquals(List.of(PrivateListTest.hidden(a).getPath()), PrivateListTest.locked());
    }

    @Test
    public void cardRootAndExtensionRules() {
        SdCardChecker checker = new SdCardChecker();
        assertTrue(checker.isSdCardUri(tree("XXXX-XXXX:")));
        assertFalse(checker.isSdCardUri(tree("primary:")));
        assertFalse(checker.isSdCardUri(tree("XXXX-XXXX:Movies")));
        assertEquals("a.b", SdCardChecker.removeExtension("a.b.mp4"));
        assertEquals("noext", SdCardChecker.removeExtension("noext"));
        assertEquals(".hidden", SdCardChecker.removeExtension(".hidden"));
    }
}
