// Stand-in for the system's external-storage documents provider (authority "com.android.externalstorage.documents"; Robolectric has none): documents "volumeId:relative/path" of the storage cards, each the volume folder holding one of the app's external files folders after the first; it answers the calls DocumentFile makes on a card's tree (query a document and its children, create, open, rename, delete) with the real file work, a created file getting the extension of its MIME type and a taken name a " (n)".
package es.fileexplorer.standin;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageDocumentsProvider extends DocumentsProvider {

    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Any roots query throws here, where the platform's provider returns one root row per
        // storage volume.
        throw new UnsupportedOperationException("The app asks for no roots here");
    }

    private File getFile(String documentId) throws FileNotFoundException {
        final int split = documentId.indexOf(':');
        final File[] appDirs = getContext().getExternalFilesDirs(null);
        // The loop starts after the first app folder, so "primary:" ids, which the platform gives
        // the built-in storage, are never found here and throw.
        for (int i = 1; split > 0 && i < appDirs.length; i++) {
            final String path = appDirs[i].getAbsolutePath();
            final File volume = new File(path.substring(0, path.indexOf("/Android/data/")));
            final File file = new File(volume, documentId.substring(split + 1));
            if (volume.getName().equals(documentId.substring(0, split)) && file.exists()) {
                return file;
            }
        }
        throw new FileNotFoundException("No file for " + documentId);
    }

    private static String childId(String parentDocumentId, String name) {
        return parentDocumentId + (parentDocumentId.endsWith(":") ? "" : "/") + name;
    }

    private static String getType(File file) {
        final String name = file.getName();
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return file.isDirectory() ? Document.MIME_TYPE_DIR : type != null ? type : "application/octet-stream";
    }

    private static void includeFile(MatrixCursor result, String documentId, File file) {
        result.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_MIME_TYPE, getType(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                        | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE))
                .add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        includeFile(result, documentId, getFile(documentId));
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        for (File child : getFile(parentDocumentId).listFiles()) {
            includeFile(result, childId(parentDocumentId, child.getName()), child);
        }
        return result;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(childId(parentDocumentId, ""));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        final File parent = getFile(parentDocumentId);
        final boolean directory = Document.MIME_TYPE_DIR.equals(mimeType);
        final String ext = directory || "application/octet-stream".equals(mimeType) ? null
                : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        final String name = ext == null || displayName.endsWith("." + ext) ? displayName : displayName + "." + ext;
        final int end = ext == null ? name.length() : name.length() - ext.length() - 1;
        File file = new File(parent, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, name.substring(0, end) + " (" + n + ")" + name.substring(end));
        }
        boolean created;
        try {
            created = directory ? file.mkdir() : file.createNewFile();
        } catch (IOException e) {
            created = false;
        }
        if (!created) {
            throw new IllegalStateException("Failed to create " + file);
        }
        return childId(parentDocumentId, file.getName());
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        final File before = getFile(documentId);
        final File after = new File(before.getParentFile(), displayName);
        if (after.exists() || !before.renameTo(after)) {
            throw new IllegalStateException("Failed to rename " + before + " to " + displayName);
        }
        return documentId.substring(0, Math.max(documentId.lastIndexOf('/'), documentId.indexOf(':')) + 1) + displayName;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        final File file = getFile(documentId);
        if (!delete(file)) {
            throw new IllegalStateException("Failed to delete " + file);
        }
    }

    private static boolean delete(File file) {
        final File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        return file.delete();
    }
}
