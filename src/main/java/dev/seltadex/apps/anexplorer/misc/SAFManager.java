/*
 * Decides when a secondary-storage document needs a folder grant, and resolves a file to a
 * DocumentFile, either directly or through the grant. A document is matched to its card by the
 * root id at the start of its document id, and the card to a persisted write grant whose tree id
 * is the card folder's name plus a colon. takeCardUriPermission starts the system picker; the
 * calling activity must keep the returned grant before needToRequestWritePermission or
 * getDocumentFile can find it.
 */
package dev.seltadex.apps.anexplorer.misc;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import java.io.File;

/**
 * Writing to a secondary storage (SD card) the app may not write directly: through the tree Uri
 * the user grants with the system's folder picker.
 */
public class SAFManager {
    /**
     * Lets the activity recognize the picker's result in onActivityResult.
     */
    public static final int ADD_STORAGE_REQUEST_CODE = 4010;

    private final Context mContext;

    public SAFManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * True for a document of a secondary storage that the app can't write directly and for which
     * no folder grant is kept.
     */
    public boolean needToRequestWritePermission(String docId) {
        // Only ids starting with the secondary root id belong to a card; everything else needs no
        // grant.
        if (docId == null || !docId.startsWith(RootInfo.ROOT_ID_SECONDARY)) {
            return false;
        }
        final RootInfo root = findSecondaryRoot(docId);
        // Checks the card's root folder, not the document itself. An unknown root gives false.
        return root != null && !new File(root.path).canWrite() && getTreeUri(root) == null;
    }

    /**
     * A writable DocumentFile for a tree Uri as it is; null for anything else.
     */
    public DocumentFile getDocumentFile(Uri uri) {
        // Any other Uri kind gives null.
        if (DocumentsContract.isTreeUri(uri)) {
            return DocumentFile.fromTreeUri(mContext, uri);
        }
        return null;
    }

    /**
     * The file itself where the app may write it, else the file under its card's granted tree;
     * null without a grant.
     */
    public DocumentFile getDocumentFile(Uri uri, File file) {
        // Document ids are read only from external-storage Uris; any other Uri leaves docId null,
        // and the file is used directly.
        final String docId = uri != null && RootInfo.EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())
                ? DocumentsContract.getDocumentId(uri) : null;
        if (!needsTree(docId, file)) {
            return DocumentFile.fromFile(file);
        }
        final RootInfo root = findSecondaryRoot(docId);
        final Uri treeUri = root != null ? getTreeUri(root) : null;
        if (treeUri == null) {
            // A card file without a kept grant cannot be written either way, so null is returned.
            return null;
        }
        DocumentFile documentFile = DocumentFile.fromTreeUri(mContext, treeUri);
        // Assumes the file lies under root.path. For example, root "/storage/CARD" and file
        // "/storage/CARD/DCIM/a.jpg" give "/DCIM/a.jpg". The split yields "", "DCIM" and "a.jpg",
        // and the empty part is skipped.
        final String relative = file.getAbsolutePath().substring(root.path.length());
        for (String name : relative.split("/")) {
            if (name.isEmpty() || documentFile == null) {
                // Once a name is not found, documentFile stays null and the remaining names are
                // skipped, so a missing folder or file returns null.
                continue;
            }
            documentFile = documentFile.findFile(name);
        }
        return documentFile;
    }

    /** True for a card's file (or new file, by its folder) that the app can't write directly. */
    public boolean needsTree(String docId, File file) {
        if (docId == null || !docId.startsWith(RootInfo.ROOT_ID_SECONDARY)) {
            return false;
        }
        // A file that does not exist yet is judged by its folder; a path with no parent always
        // needs the tree.
        final File existing = file.exists() ? file : file.getParentFile();
        return existing == null || !existing.canWrite();
    }

    private RootInfo findSecondaryRoot(String docId) {
        final int split = docId.indexOf(':');
        // For example, "X:DCIM/a.jpg" gives root id "X"; an id without a colon is used whole.
        final String rootId = split < 0 ? docId : docId.substring(0, split);
        for (RootInfo root : DocumentsApplication.getRootsCache(mContext).getAllSecondaryRoot()) {
            if (rootId.equals(root.rootId)) {
                return root;
            }
        }
        return null;
    }

    /** The kept grant on the root folder of the card, as the system's tree Uri names it. */
    private Uri getTreeUri(RootInfo root) {
        // For root "/storage/CARD" the grant must be the tree whose document id is "CARD:", which
        // is the card's top folder.
        final String volumeId = new File(root.path).getName();
        for (UriPermission permission : mContext.getContentResolver().getPersistedUriPermissions()) {
            final Uri uri = permission.getUri();
            // Read-only grants and single-document grants do not count.
            if (permission.isWritePermission() && DocumentsContract.isTreeUri(uri)
                    && (volumeId + ":").equals(DocumentsContract.getTreeDocumentId(uri))) {
                return uri;
            }
        }
        return null;
    }

    /**
     * Asks the user to grant the card's root folder; the activity keeps the grant it gets back
     * with ADD_STORAGE_REQUEST_CODE (takePersistableUriPermission).
     */
    public static void takeCardUriPermission(FragmentActivity activity, RootInfo root, DocumentInfo doc) {
        Intent intent = null;
        // From API 24 the intent is aimed at the card's own volume: API 29+ uses its tree picker,
        // and API 24–28 uses the volume access request, where null asks for the whole volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && root != null && root.path != null) {
            final StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
            final StorageVolume volume = storageManager.getStorageVolume(new File(root.path));
            if (volume != null) {
                intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? volume.createOpenDocumentTreeIntent()
                        : volume.createAccessIntent(null);
            }
        }
        if (intent == null) {
            // On older versions, or when no volume matches the root's path, the generic tree
            // picker is used.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        }
        try {
            activity.startActivityForResult(intent, ADD_STORAGE_REQUEST_CODE);
        } catch (Exception e) {
            // When no activity handles the intent, nothing is shown and only the stack trace is
            // printed.
            e.printStackTrace();
        }
    }
}
