package unnamed;

import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Checks on the memory card's document tree and on file names.
 */
public class SdCardChecker {

    /** Whether a picked document tree is the root of a removable volume, not the primary storage. */
    public boolean isSdCardUri(Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        return "com.android.externalstorage.documents".equals(treeUri.getAuthority())
                && documentId.endsWith(":") && !documentId.equals("primary:");
    }

    /** "clip.final.mp4" gives "clip.final"; a name without an extension stays as it is. */
    public static String removeExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
