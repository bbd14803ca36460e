/*
 * Serves the device's storage folders as documents, mapping between File paths and document ids
 * through an in-memory table of roots. updateRoots builds that table from the storage volumes,
 * recycle bin, AppBackup and bookmarks, then swaps it in under mRootsLock. getDocIdForFile and
 * getFileForDocId translate in both directions from that table, and every query, create, rename,
 * delete, copy and call goes through them. Writes use the plain File API where the app may write,
 * and otherwise a DocumentFile from the app's storage-access manager. Each change notifies the
 * parent folder's child Uri so listings reload.
 */
package dev.seltadex.apps.anexplorer.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import androidx.documentfile.provider.DocumentFile;

import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.NavUtils;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.misc.EZFileUtils;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The files of the device's storage as documents. A root's folder has the root id as document id,
 * any other file "storageRootId:relative/path" under the storage root (primary or secondary) that
 * holds it. Roots: the primary storage, each secondary storage, the recycle bin, the AppBackup
 * folder and the bookmarked folders.
 */
public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = RootInfo.EXTERNAL_STORAGE_AUTHORITY;
    /**
     * Method names handled by call(); any other method name goes to the platform's handling.
     */
    public static final String METHOD_COMPRESS = "compress";
    public static final String METHOD_UNCOMPRESS = "uncompress";
    public static final String EXTRA_DOCUMENT_IDS = "document_ids";
    public static final String EXTRA_RESULT = "result";

    private static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_ICON, Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES,
            Root.COLUMN_CAPACITY_BYTES, RootInfo.COLUMN_PATH};

    /**
     * Package-visible because AppsProvider reuses it as its own default columns.
     */
    static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[]{
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
            DocumentInfo.COLUMN_PATH};

    private static class RootEntry {
        String rootId;
        String title;
        File path;
        /**
         * Only storage roots take part in getDocIdForFile, so files inside the recycle bin,
         * AppBackup or a bookmark get ids under the storage that holds them, not under those
         * roots.
         */
        boolean storage;
    }

    /**
     * Guards mRoots, which updateRoots replaces while provider calls on binder threads may be
     * reading it.
     */
    private final Object mRootsLock = new Object();
    /**
     * Insertion order is the order queryRoots lists the roots in: primary, the secondaries,
     * recycle bin, AppBackup, then bookmarks by id.
     */
    private final Map<String, RootEntry> mRoots = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        // The table must exist before any other call, since every id lookup reads it.
        updateRoots();
        return true;
    }

    /**
     * Rebuilds the roots: primary storage, the secondary storages, the recycle bin, AppBackup and
     * the bookmarked folders ("bookmark" + the bookmark's id).
     */
    public void updateRoots() {
        final Context context = getContext();
        // Built in a local map first, so readers never see a half-filled table; it replaces mRoots
        // only at the end.
        final Map<String, RootEntry> roots = new LinkedHashMap<>();
        final File primary = Environment.getExternalStorageDirectory();
        addRoot(roots, RootInfo.ROOT_ID_PRIMARY, context.getString(R.string.root_internal_storage), primary, true);

        final File[] appDirs = context.getExternalFilesDirs(null);
        // Index 0 is the primary storage's app folder, whose volume is already added above, so the
        // loop starts at 1; an entry is null when its volume is not available.
        for (int i = 1; appDirs != null && i < appDirs.length; i++) {
            if (appDirs[i] == null) {
                continue;
            }
            final String appPath = appDirs[i].getAbsolutePath();
            final int end = appPath.indexOf("/Android/data/");
            // Cuts the app's files folder back to its volume:
            // /storage/1A2B-3C4D/Android/data/pkg/files gives /storage/1A2B-3C4D and the root id
            // secondary1A2B-3C4D. Without that marker in the path, the app folder itself is used.
            final File volume = end > 0 ? new File(appPath.substring(0, end)) : appDirs[i];
            addRoot(roots, RootInfo.ROOT_ID_SECONDARY + volume.getName(),
                    context.getString(R.string.root_secondary_storage), volume, true);
        }

        final File recycleBin = new File(NavUtils.getRecycleBinPath(context));
        // Created up front because getFileForDocId throws for a root folder that does not exist.
        recycleBin.mkdirs();
        addRoot(roots, RootInfo.ROOT_ID_RECYCLE_BIN, context.getString(R.string.root_recycle_bin), recycleBin, false);

        final File appBackup = new File(primary, RootInfo.ROOT_ID_APP_BACKUP);
        appBackup.mkdirs();
        addRoot(roots, RootInfo.ROOT_ID_APP_BACKUP, context.getString(R.string.root_app_backup), appBackup, false);

        // Each bookmark becomes a root with id bookmark plus its id, such as bookmark3, and takes
        // the bookmark's title and folder; no bookmark is marked as storage.
        final Cursor bookmarks = ExplorerProvider.queryBookmarks(context);
        while (bookmarks.moveToNext()) {
            addRoot(roots, RootInfo.ROOT_ID_BOOKMARK + bookmarks.getLong(bookmarks.getColumnIndex(ExplorerProvider.COLUMN_ID)),
                    bookmarks.getString(bookmarks.getColumnIndex(ExplorerProvider.COLUMN_TITLE)),
                    new File(bookmarks.getString(bookmarks.getColumnIndex(ExplorerProvider.COLUMN_PATH))), false);
        }
        bookmarks.close();

        synchronized (mRootsLock) {
            // clear and putAll run under the same lock, so a reader sees either the old table or
            // the new one.
            mRoots.clear();
            mRoots.putAll(roots);
        }
        // Notifies the roots Uri so anything watching the roots list reloads it with the new set.
        context.getContentResolver().notifyChange(DocumentsContract.buildRootsUri(AUTHORITY), null, false);
    }

    private static void addRoot(Map<String, RootEntry> roots, String rootId, String title, File path, boolean storage) {
        final RootEntry root = new RootEntry();
        root.rootId = rootId;
        root.title = title;
        root.path = path;
        root.storage = storage;
        // A repeated id replaces the earlier entry but keeps that entry's place in the order.
        roots.put(rootId, root);
    }

    /**
     * The document id of a file under a storage root (the deepest one that holds it).
     */
    public String getDocIdForFile(File file) throws FileNotFoundException {
        final String path = file.getAbsolutePath();
        RootEntry found = null;
        synchronized (mRootsLock) {
            for (RootEntry root : mRoots.values()) {
                final String rootPath = root.path.getAbsolutePath();
                // Appending the slash stops a sibling such as /storage/emulated/01 from matching
                // the root /storage/emulated/0; the length test keeps the deepest root when
                // storage roots nest.
                if (root.storage && (path.equals(rootPath) || path.startsWith(rootPath + "/"))
                        && (found == null || rootPath.length() > found.path.getAbsolutePath().length())) {
                    found = root;
                }
            }
        }
        if (found == null) {
            throw new FileNotFoundException("No root for " + path);
        }
        final String rootPath = found.path.getAbsolutePath();
        if (path.equals(rootPath)) {
            // The root folder itself is named by its bare root id.
            return found.rootId;
        }
        // For example, root primary at /storage/emulated/0 and the file
        // /storage/emulated/0/DCIM/a.jpg give primary:DCIM/a.jpg.
        return found.rootId + ':' + path.substring(rootPath.length() + 1);
    }

    public File getFileForDocId(String docId) throws FileNotFoundException {
        // Splits at the first colon only, so the relative part may contain more colons; an id with
        // no colon is a bare root id.
        final int split = docId.indexOf(':');
        final String rootId = split < 0 ? docId : docId.substring(0, split);
        final RootEntry root;
        synchronized (mRootsLock) {
            // Any root matches here, not only storage roots, so bookmark3 or recycle_bin resolve
            // to their own folders.
            root = mRoots.get(rootId);
        }
        if (root == null) {
            throw new FileNotFoundException("No root for " + docId);
        }
        final File file = split < 0 ? root.path : new File(root.path, docId.substring(split + 1));
        // The file must exist, so queries, renames and deletes on a file that has vanished fail
        // with FileNotFoundException.
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + docId + " at " + file);
        }
        return file;
    }

    /**
     * The file as a DocumentFile that can be written: the plain file where the app may write it,
     * else through the storage-access grant of its card.
     */
    public DocumentFile getDocumentFile(String docId, File file) throws FileNotFoundException {
        final DocumentFile documentFile = DocumentsApplication.getSAFManager(getContext())
                .getDocumentFile(DocumentsContract.buildDocumentUri(AUTHORITY, docId), file);
        // A null from the manager means there is neither direct nor granted access to write the
        // file.
        if (documentFile == null) {
            throw new FileNotFoundException("No writable document for " + docId);
        }
        return documentFile;
    }

    private static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    private static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));
        synchronized (mRootsLock) {
            for (RootEntry root : mRoots.values()) {
                final MatrixCursor.RowBuilder row = result.newRow();
                row.add(Root.COLUMN_ROOT_ID, root.rootId);
                // Every root, the recycle bin and bookmarks included, advertises create; its
                // document id is the root id, which getFileForDocId resolves to the root's folder.
                row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_LOCAL_ONLY);
                row.add(Root.COLUMN_TITLE, root.title);
                row.add(Root.COLUMN_DOCUMENT_ID, root.rootId);
                // Free and total space are read from the file system on every query, one pair of
                // calls per root.
                row.add(Root.COLUMN_AVAILABLE_BYTES, root.path.getFreeSpace());
                row.add(Root.COLUMN_CAPACITY_BYTES, root.path.getTotalSpace());
                row.add(RootInfo.COLUMN_PATH, root.path.getAbsolutePath());
            }
        }
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        includeFile(result, documentId, getFileForDocId(documentId));
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));
        final File parent = getFileForDocId(parentDocumentId);
        // listFiles returns null when the parent is not a folder or cannot be read; the result is
        // then an empty listing rather than an error.
        final File[] children = parent.listFiles();
        if (children != null) {
            for (File child : children) {
                // getDocIdForFile throws for a child that lies under no storage root, which fails
                // the whole listing.
                includeFile(result, getDocIdForFile(child), child);
            }
        }
        result.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocumentId));
        return result;
    }

    private boolean isRootDocument(String docId) {
        synchronized (mRootsLock) {
            return mRoots.containsKey(docId);
        }
    }

    private void includeFile(MatrixCursor result, String docId, File file) {
        // Copy and archive are offered for every file, read-only ones included.
        int flags = DocumentInfo.FLAG_SUPPORTS_ARCHIVE | Document.FLAG_SUPPORTS_COPY;
        // A card the app can't write directly is written through its kept folder grant
        if (file.canWrite() || docId.startsWith(RootInfo.ROOT_ID_SECONDARY)
                && !DocumentsApplication.getSAFManager(getContext()).needToRequestWritePermission(docId)) {
            flags |= Document.FLAG_SUPPORTS_WRITE;
            if (file.isDirectory()) {
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
            }
            // A root's delete flag lets the main screen delete what the root holds (its bar reads
            // the folder's flag); a root itself is never a row to delete
            flags |= Document.FLAG_SUPPORTS_DELETE;
            // Roots get write and delete but not rename or move, because isRootDocument matches
            // only bare root ids such as primary, never primary:DCIM.
            if (!isRootDocument(docId)) {
                flags |= Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_MOVE;
            }
        }
        if (file.isDirectory()) {
            // Any folder can be bookmarked, whether or not it is writable.
            flags |= DocumentInfo.FLAG_SUPPORTS_BOOKMARK;
        }
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, docId);
        row.add(Document.COLUMN_MIME_TYPE, EZFileUtils.getTypeForFile(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags);
        // A folder's size is null, which DocumentInfo reads as -1.
        row.add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
        row.add(DocumentInfo.COLUMN_PATH, file.getAbsolutePath());
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        final File parent = getFileForDocId(parentDocumentId);
        // The new file's name comes from EZFileUtils.buildUniqueFile, given the parent, the mime
        // type and the requested name.
        final File file = EZFileUtils.buildUniqueFile(parent, mimeType, displayName);
        boolean created;
        try {
            // A writable parent is written directly; otherwise the parent's DocumentFile creates
            // the child under the same name. Either way, a false or null result becomes the
            // failure below.
            if (parent.canWrite()) {
                created = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
            } else {
                final DocumentFile dir = getDocumentFile(parentDocumentId, parent);
                created = (Document.MIME_TYPE_DIR.equals(mimeType) ? dir.createDirectory(file.getName())
                        : dir.createFile(mimeType, file.getName())) != null;
            }
        } catch (IOException e) {
            // An IOException from createNewFile counts as a plain failure.
            created = false;
        }
        if (!created) {
            throw new IllegalStateException("Failed to create " + file);
        }
        notifyChildrenChanged(parentDocumentId);
        // The returned id is derived from the new file's path, such as primary:Download/notes.txt.
        return getDocIdForFile(file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        final File before = getFileForDocId(documentId);
        final File after = new File(before.getParentFile(), displayName);
        // Refuses to replace an existing sibling; the rename itself always goes through a
        // DocumentFile, even when the file is directly writable.
        if (after.exists() || !getDocumentFile(documentId, before).renameTo(displayName)) {
            throw new IllegalStateException("Failed to rename " + before + " to " + displayName);
        }
        // Notifies the parent's listing, then returns the new id: renaming primary:DCIM/a.jpg to
        // b.jpg gives primary:DCIM/b.jpg.
        notifyChildrenChanged(getDocIdForFile(after.getParentFile()));
        return getDocIdForFile(after);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        final File file;
        try {
            file = getFileForDocId(documentId);
        } catch (FileNotFoundException e) {
            // Already gone: a delete into the recycle bin moves the file there first
            return;
        }
        // A writable file or folder is removed recursively in place; anything else is deleted
        // through its DocumentFile.
        if (!(file.canWrite() ? FileUtils.deleteRecursively(file) : getDocumentFile(documentId, file).delete())) {
            throw new IllegalStateException("Failed to delete " + file);
        }
        // The parent's id is derived from its path, so deleting primary:DCIM/a.jpg notifies the
        // listing of primary:DCIM.
        notifyChildrenChanged(getDocIdForFile(file.getParentFile()));
    }

    @Override
    public String copyDocument(String sourceDocumentId, String targetParentDocumentId) throws FileNotFoundException {
        final File source = getFileForDocId(sourceDocumentId);
        final File target = EZFileUtils.buildUniqueFile(getFileForDocId(targetParentDocumentId),
                EZFileUtils.getTypeForFile(source), source.getName());
        final List<String> failed = new ArrayList<>();
        // copyFile adds to the list each item it failed to copy; a single entry fails the whole
        // copy.
        FEUtil.copyFile(source, target, null, failed);
        if (!failed.isEmpty()) {
            throw new IllegalStateException("Failed to copy " + failed + " to " + target);
        }
        notifyChildrenChanged(targetParentDocumentId);
        // Returns the id of the new copy, not the source's id.
        return getDocIdForFile(target);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        final File file = getFileForDocId(documentId);
        // parseMode turns a mode string such as "r", "w" or "rw" into descriptor flags and throws
        // IllegalArgumentException for an unknown one; the plain file is opened, never a
        // DocumentFile.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The app's own methods: "compress" zips the documents EXTRA_DOCUMENT_IDS into the folder
     * EXTRA_URI; "uncompress" extracts the zip at EXTRA_URI beside it. EXTRA_RESULT tells success.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_COMPRESS.equals(method) && !METHOD_UNCOMPRESS.equals(method)) {
            return super.call(method, arg, extras);
        }
        // Only callers running with this app's own uid may use these methods; any other caller
        // gets a SecurityException.
        if (Binder.getCallingUid() != Process.myUid()) {
            throw new SecurityException("Only the app may call " + method);
        }
        final Bundle out = new Bundle();
        // extras must carry EXTRA_URI; its document id names the target folder for compress and
        // the archive for uncompress.
        final String docId = DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI));
        try {
            final File file = getFileForDocId(docId);
            final boolean result;
            if (METHOD_COMPRESS.equals(method)) {
                final List<DocumentFile> files = new ArrayList<>();
                // Each listed id must resolve to an existing file and to a DocumentFile, or the
                // whole call reports false.
                for (String childId : extras.getStringArrayList(EXTRA_DOCUMENT_IDS)) {
                    files.add(getDocumentFile(childId, getFileForDocId(childId)));
                }
                result = EZFileUtils.compressFile(getContext(), getDocumentFile(docId, file), files);
            } else {
                result = EZFileUtils.uncompress(getContext(), getDocumentFile(docId, file), file, this);
            }
            if (result) {
                // Compress refreshes the target folder; uncompress refreshes the archive's parent
                // folder, where the archive lies.
                notifyChildrenChanged(METHOD_COMPRESS.equals(method) ? docId : getDocIdForFile(file.getParentFile()));
            }
            out.putBoolean(EXTRA_RESULT, result);
        } catch (FileNotFoundException e) {
            // Any id that fails to resolve ends the call with a false result instead of an
            // exception.
            out.putBoolean(EXTRA_RESULT, false);
        }
        return out;
    }

    private void notifyChildrenChanged(String parentDocumentId) {
        getContext().getContentResolver().notifyChange(
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocumentId), null, false);
    }
}
