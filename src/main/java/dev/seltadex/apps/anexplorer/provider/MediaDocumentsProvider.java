/*
 * Serves MediaStore's images and videos to the document framework as a two-level tree. Each root's
 * children are albums, grouped by bucket id, and each album's children are its media rows. Every
 * query runs against one of the two MediaStore content Uris, chosen by isImages from the document
 * id's prefix. MediaStore rows become MatrixCursor rows through includeAlbum and includeMedia.
 * openDocument reuses queryDocument to find a file path, and deleteDocument removes a MediaStore
 * row, then notifies the root's children Uri so root listings reload.
 */
package dev.seltadex.apps.anexplorer.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The images and the videos of the device, read from MediaStore. Each root ("images_root",
 * "videos_root", also its document id) lists its albums, the folders that hold its media
 * ("images_bucket:bucketId", "videos_bucket:bucketId"), and an album lists its media ("image:id",
 * "video:id", the MediaStore ids). Albums and media can be deleted, shared, copied and moved by
 * path.
 */
public class MediaDocumentsProvider extends DocumentsProvider {
    /**
     * Authority for the child-documents Uris. queryChildDocuments registers for changes on them
     * and deleteDocument notifies them, so both sides must build them alike.
     */
    public static final String AUTHORITY = RootInfo.MEDIA_AUTHORITY;

    /**
     * Document-id prefixes. An id is a prefix, a colon, then a MediaStore bucket id or row id,
     * e.g. "image:42" or "videos_bucket:-7". idOf takes everything after the first colon.
     */
    private static final String TYPE_IMAGES_BUCKET = "images_bucket";
    private static final String TYPE_VIDEOS_BUCKET = "videos_bucket";
    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_VIDEO = "video";

    /**
     * Root columns used when the caller passes no projection.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_MIME_TYPES};

    /**
     * Columns every MediaStore query reads. The row builders look columns up by name, so each one
     * they read must stay in this list. The two bucket columns are named as plain strings and used
     * for both the images and the videos table.
     */
    private static final String[] MEDIA_PROJECTION = new String[]{
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
            "bucket_id", "bucket_display_name"};

    /**
     * Flags given to both albums and media. Albums add FLAG_ALBUM on top.
     */
    private static final int FLAGS_EDIT = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_COPY
            | Document.FLAG_SUPPORTS_MOVE;

    @Override
    public boolean onCreate() {
        // Nothing to set up, since every call queries the context's resolver as it runs.
        return true;
    }

    /**
     * True for the images root and for any id with an image prefix. Every other id, including an
     * unknown one, is treated as a video id.
     */
    private static boolean isImages(String docId) {
        return docId.equals(RootInfo.ROOT_ID_IMAGES) || docId.startsWith(TYPE_IMAGES_BUCKET + ":")
                || docId.startsWith(TYPE_IMAGE + ":");
    }

    private static Uri contentUri(boolean images) {
        return images ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Text after the first colon. For an id with no colon, indexOf gives -1, so the whole id comes
     * back unchanged.
     */
    private static String idOf(String docId) {
        return docId.substring(docId.indexOf(':') + 1);
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        // Both roots are always listed, images first. A root id also serves as its document id,
        // which the query methods recognise by plain equality.
        includeRoot(result, RootInfo.ROOT_ID_IMAGES, R.string.root_images, "image/*");
        includeRoot(result, RootInfo.ROOT_ID_VIDEOS, R.string.root_videos, "video/*");
        return result;
    }

    private void includeRoot(MatrixCursor result, String rootId, int title, String mimeTypes) {
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, rootId);
        // Only the local-only flag: these roots advertise no create, search or recents support.
        row.add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY);
        row.add(Root.COLUMN_TITLE, getContext().getString(title));
        row.add(Root.COLUMN_DOCUMENT_ID, rootId);
        row.add(Root.COLUMN_MIME_TYPES, mimeTypes);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : ExternalStorageProvider.DEFAULT_DOCUMENT_PROJECTION);
        final boolean images = isImages(documentId);
        // Roots are answered without touching MediaStore. Their row has only id, MIME type and
        // name, so other requested columns stay null.
        if (documentId.equals(RootInfo.ROOT_ID_IMAGES) || documentId.equals(RootInfo.ROOT_ID_VIDEOS)) {
            final MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, documentId);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_DISPLAY_NAME, getContext().getString(images ? R.string.root_images : R.string.root_videos));
            return result;
        }
        // Bucket ids are looked up by bucket_id and every other id by _ID. For example, "video:7"
        // queries the videos table with "_id=?" and the argument "7".
        final boolean album = documentId.startsWith(TYPE_IMAGES_BUCKET + ":") || documentId.startsWith(TYPE_VIDEOS_BUCKET + ":");
        final Cursor cursor = queryMedia(images, (album ? "bucket_id" : MediaStore.MediaColumns._ID) + "=?", idOf(documentId));
        try {
            // An album with no media left, or a deleted medium, gives no row and is reported as
            // not found.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("No media for " + documentId);
            }
            // The album row comes from the first medium returned. Since queryMedia sorts by path,
            // that is the medium with the lowest path, so the date here is that medium's and not
            // the album's newest as in queryChildDocuments.
            if (album) {
                final String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                includeAlbum(result, images, idOf(documentId), cursor.getString(cursor.getColumnIndex("bucket_display_name")),
                        new File(path).getParent(), cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)));
            } else {
                includeMedia(result, images, cursor);
            }
        } finally {
            // Closing is safe once rows are built, since the MatrixCursor holds the values it was
            // given.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : ExternalStorageProvider.DEFAULT_DOCUMENT_PROJECTION);
        final boolean images = isImages(parentDocumentId);
        final boolean root = parentDocumentId.equals(RootInfo.ROOT_ID_IMAGES) || parentDocumentId.equals(RootInfo.ROOT_ID_VIDEOS);
        // Only roots and bucket ids have children. A medium id such as "image:5", or an unknown
        // id, is rejected.
        if (!root && !parentDocumentId.startsWith((images ? TYPE_IMAGES_BUCKET : TYPE_VIDEOS_BUCKET) + ":")) {
            throw new FileNotFoundException("Not a directory: " + parentDocumentId);
        }
        // A root reads its whole table with no selection, and an album reads only the rows with
        // its bucket id.
        final Cursor cursor = root ? queryMedia(images, null) : queryMedia(images, "bucket_id=?", idOf(parentDocumentId));
        // The root gets one row per album: its folder's name and path, dated by its newest medium.
        final Map<String, Object[]> albums = new LinkedHashMap<>();
        try {
            while (cursor != null && cursor.moveToNext()) {
                // In an album, each MediaStore row becomes one medium row and the map stays empty.
                if (!root) {
                    includeMedia(result, images, cursor);
                    continue;
                }
                final String bucketId = cursor.getString(cursor.getColumnIndex("bucket_id"));
                final long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
                final Object[] album = albums.get(bucketId);
                // The first medium of a bucket fixes the album's name and folder, and later ones
                // only raise its date. For example, dates 100, 300 and 200 leave 300, shown as
                // 300000 ms.
                if (album == null) {
                    final String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    albums.put(bucketId, new Object[]{cursor.getString(cursor.getColumnIndex("bucket_display_name")),
                            new File(path).getParent(), modified});
                } else if (modified > (Long) album[2]) {
                    album[2] = modified;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Album rows are appended after the cursor closes. For an album listing the map is empty,
        // so nothing is added here.
        for (Map.Entry<String, Object[]> album : albums.entrySet()) {
            includeAlbum(result, images, album.getKey(), (String) album.getValue()[0], (String) album.getValue()[1],
                    (Long) album.getValue()[2]);
        }
        // Watches this parent's child-documents Uri. deleteDocument notifies the root's Uri of
        // that form.
        result.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentDocumentId));
        return result;
    }

    /**
     * Selection arguments are passed only with a selection, so the root call's empty varargs
     * become null. Rows are sorted by the DATA column, the file path.
     */
    private Cursor queryMedia(boolean images, String selection, String... selectionArgs) {
        return getContext().getContentResolver().query(contentUri(images), MEDIA_PROJECTION, selection,
                selection != null ? selectionArgs : null, MediaStore.MediaColumns.DATA);
    }

    /**
     * MediaStore dates are seconds and the document column wants milliseconds, so 1500 becomes
     * 1500000. The path column gives callers the album's folder.
     */
    private static void includeAlbum(MatrixCursor result, boolean images, String bucketId, String name, String path, long modified) {
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, (images ? TYPE_IMAGES_BUCKET : TYPE_VIDEOS_BUCKET) + ":" + bucketId);
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        row.add(Document.COLUMN_DISPLAY_NAME, name);
        row.add(Document.COLUMN_LAST_MODIFIED, modified * 1000);
        row.add(Document.COLUMN_FLAGS, FLAGS_EDIT | DocumentInfo.FLAG_ALBUM);
        row.add(DocumentInfo.COLUMN_PATH, path);
    }

    /**
     * The cursor must sit on a row that carries the MEDIA_PROJECTION columns. The id uses the
     * row's _ID, and size and path come straight from MediaStore.
     */
    private static void includeMedia(MatrixCursor result, boolean images, Cursor cursor) {
        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, (images ? TYPE_IMAGE : TYPE_VIDEO) + ":"
                + cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
        row.add(Document.COLUMN_MIME_TYPE, cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        row.add(Document.COLUMN_DISPLAY_NAME, cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        row.add(Document.COLUMN_LAST_MODIFIED, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000);
        row.add(Document.COLUMN_FLAGS, FLAGS_EDIT);
        row.add(Document.COLUMN_SIZE, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        row.add(DocumentInfo.COLUMN_PATH, cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // Asking for the path column alone puts it at index 0. A missing medium throws
        // FileNotFoundException here, before any file is opened.
        final Cursor cursor = queryDocument(documentId, new String[]{DocumentInfo.COLUMN_PATH});
        cursor.moveToFirst();
        // parseMode turns a mode string such as "r" or "rw" into the open flags.
        return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Deletes a medium through MediaStore, which deletes its file. The main screen deletes an album
     * medium by medium.
     */
    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        final boolean images = isImages(documentId);
        final ContentResolver resolver = getContext().getContentResolver();
        // Only medium ids get past the prefix check, so album and root ids throw. For example,
        // "image:42" deletes row 42 of the images table. A result of zero rows means nothing
        // matched and is reported as not found. A non-numeric id makes parseLong throw
        // NumberFormatException instead.
        if (!documentId.startsWith((images ? TYPE_IMAGE : TYPE_VIDEO) + ":")
                || resolver.delete(ContentUris.withAppendedId(contentUri(images), Long.parseLong(idOf(documentId))), null, null) == 0) {
            throw new FileNotFoundException("Failed to delete " + documentId);
        }
        // Notifies the root listing's Uri, which queryChildDocuments registers for the root.
        resolver.notifyChange(DocumentsContract.buildChildDocumentsUri(AUTHORITY, images ? RootInfo.ROOT_ID_IMAGES : RootInfo.ROOT_ID_VIDEOS), null, false);
    }
}
