/*
 * Turns one row of a documents-provider cursor into a plain, parcelable record of a document, and
 * answers questions about it from its mime type and flag bits. All reads go through
 * getCursorString, getCursorLong and getCursorInt, which return a default for a missing column, so
 * the same code reads loader cursors, the app's own provider rows and any other provider's rows.
 * fromUri and fromFile run a query and read its first row. updateFromCursor fills every field and
 * rebuilds derivedUri from authority and documentId. writeToParcel and CREATOR must keep the same
 * field order, because a Parcel is read back by position.
 */
package dev.seltadex.apps.anexplorer.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;

import dev.seltadex.apps.anexplorer.common.FEUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A document of a documents provider, read from its cursor. derivedUri is the document Uri built
 * from authority and documentId.
 */
public class DocumentInfo implements Parcelable {
    public static final String MIME_TYPE_DIR = DocumentsContract.Document.MIME_TYPE_DIR;
    public static final String COLUMN_PATH = RootInfo.COLUMN_PATH;
    public static final String COLUMN_AUTHORITY = "android:authority";

    // The app's own document flags, above the platform's.
    public static final int FLAG_DIR_HIDE_GRID_TITLES = 1 << 16;
    public static final int FLAG_SUPPORTS_ARCHIVE = 1 << 17;
    public static final int FLAG_SUPPORTS_BOOKMARK = 1 << 18;
    public static final int FLAG_ALBUM = 1 << 19;

    public String authority;
    public String documentId;
    public String mimeType;
    public String displayName;
    /**
     * lastModified and size use -1 for unknown, which is what getCursorLong returns for a missing
     * column or a null value; the external-storage provider writes a null size for a folder, so a
     * folder's size reads as -1.
     */
    public long lastModified = -1;
    /**
     * Holds the platform's Document flags and the app's own bits above them, ORed together as the
     * provider wrote them; each is...Supported method tests one bit.
     */
    public int flags;
    public long size = -1;
    public int icon;
    public String path;
    public Uri derivedUri;

    public DocumentInfo() {
    }

    /**
     * Reads a row of a loader's cursor, which carries the provider's authority in its
     * "android:authority" column; a raw provider cursor gives a null authority and no Uri.
     */
    public static DocumentInfo fromDirectoryCursor(Cursor cursor) {
        return fromCursor(cursor, getCursorString(cursor, COLUMN_AUTHORITY));
    }

    public static DocumentInfo fromCursor(Cursor cursor, String authority) {
        final DocumentInfo info = new DocumentInfo();
        info.updateFromCursor(cursor, authority);
        return info;
    }

    /**
     * Overwrites every field, so reusing an instance for another row keeps nothing of the old row;
     * a column the cursor lacks becomes null, -1 or 0.
     */
    public void updateFromCursor(Cursor cursor, String authority) {
        this.authority = authority;
        this.documentId = getCursorString(cursor, DocumentsContract.Document.COLUMN_DOCUMENT_ID);
        this.mimeType = getCursorString(cursor, DocumentsContract.Document.COLUMN_MIME_TYPE);
        this.displayName = getCursorString(cursor, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        this.lastModified = getCursorLong(cursor, DocumentsContract.Document.COLUMN_LAST_MODIFIED);
        this.flags = getCursorInt(cursor, DocumentsContract.Document.COLUMN_FLAGS);
        this.size = getCursorLong(cursor, DocumentsContract.Document.COLUMN_SIZE);
        this.icon = getCursorInt(cursor, DocumentsContract.Document.COLUMN_ICON);
        this.path = getCursorString(cursor, COLUMN_PATH);
        // Built only when both parts are known: a raw provider cursor read through
        // fromDirectoryCursor has no authority column, so derivedUri stays null.
        this.derivedUri = authority != null && documentId != null
                ? DocumentsContract.buildDocumentUri(authority, documentId) : null;
    }

    /**
     * Queries the document Uri and reads its first row.
     */
    public static DocumentInfo fromUri(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        final DocumentInfo info = new DocumentInfo();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            // A null cursor and a cursor with no rows both mean the provider has no such document.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("Missing details for " + uri);
            }
            info.updateFromCursor(cursor, uri.getAuthority());
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw asFileNotFound(e);
        } finally {
            // Runs on every path, including the throws above.
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * The external-storage document of a file.
     */
    public static DocumentInfo fromFile(Context context, ContentResolver resolver, File file) throws FileNotFoundException {
        // The query goes to the external-storage provider; whether that query fails or returns no
        // row for the id, fromUri reports it as FileNotFoundException.
        return fromUri(resolver, DocumentsContract.buildDocumentUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY,
                FEUtil.getDocIdForFile(context, file)));
    }

    private static FileNotFoundException asFileNotFound(Exception e) {
        final FileNotFoundException fnfe = new FileNotFoundException(e.getMessage());
        fnfe.initCause(e);
        return fnfe;
    }

    public boolean isDirectory() {
        // Only the exact directory mime type counts; a null mimeType is not a directory.
        return MIME_TYPE_DIR.equals(mimeType);
    }

    public boolean isAlbum() {
        return (flags & FLAG_ALBUM) != 0;
    }

    public boolean isWriteSupported() {
        return (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    public boolean isDeleteSupported() {
        return (flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;
    }

    public boolean isRenameSupported() {
        return (flags & DocumentsContract.Document.FLAG_SUPPORTS_RENAME) != 0;
    }

    public boolean isCopySupported() {
        return (flags & DocumentsContract.Document.FLAG_SUPPORTS_COPY) != 0;
    }

    public boolean isMoveSupported() {
        return (flags & DocumentsContract.Document.FLAG_SUPPORTS_MOVE) != 0;
    }

    public boolean isArchiveSupported() {
        return (flags & FLAG_SUPPORTS_ARCHIVE) != 0;
    }

    public boolean isBookmarkSupported() {
        return (flags & FLAG_SUPPORTS_BOOKMARK) != 0;
    }

    public boolean isGridTitlesHidden() {
        return (flags & FLAG_DIR_HIDE_GRID_TITLES) != 0;
    }

    /** The column's text, or null for a null cursor or a missing column. */
    public static String getCursorString(Cursor cursor, String columnName) {
        // The cursor must already sit on a row; getColumnIndex returns -1 for an absent column,
        // and that -1 stops the read before any getString call.
        final int index = cursor != null ? cursor.getColumnIndex(columnName) : -1;
        return index != -1 ? cursor.getString(index) : null;
    }

    /** The column's value, or -1 for a null cursor, a missing column or a null value. */
    public static long getCursorLong(Cursor cursor, String columnName) {
        final int index = cursor != null ? cursor.getColumnIndex(columnName) : -1;
        // The isNull check is needed because a null size or date would otherwise read as 0, which
        // is a real value, instead of the -1 that marks unknown.
        if (index == -1 || cursor.isNull(index)) {
            return -1;
        }
        return cursor.getLong(index);
    }

    /** The column's value, or 0 for a null cursor or a missing column. */
    public static int getCursorInt(Cursor cursor, String columnName) {
        final int index = cursor != null ? cursor.getColumnIndex(columnName) : -1;
        // Unlike getCursorLong there is no isNull check, so a null flags or icon value is whatever
        // the cursor's getInt returns for null.
        return index != -1 ? cursor.getInt(index) : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authority);
        dest.writeString(documentId);
        dest.writeString(mimeType);
        dest.writeString(displayName);
        dest.writeLong(lastModified);
        dest.writeInt(this.flags);
        dest.writeLong(size);
        dest.writeInt(icon);
        dest.writeString(path);
        // Written last here and read last in CREATOR; any new field must go in the same place in
        // both methods.
        dest.writeParcelable(derivedUri, flags);
    }

    public static final Creator<DocumentInfo> CREATOR = new Creator<DocumentInfo>() {
        @Override
        public DocumentInfo createFromParcel(Parcel in) {
            final DocumentInfo info = new DocumentInfo();
            info.authority = in.readString();
            info.documentId = in.readString();
            info.mimeType = in.readString();
            info.displayName = in.readString();
            info.lastModified = in.readLong();
            info.flags = in.readInt();
            info.size = in.readLong();
            info.icon = in.readInt();
            info.path = in.readString();
            // Uri's class loader is needed to rebuild the Parcelable; a null derivedUri comes back
            // as null.
            info.derivedUri = in.readParcelable(Uri.class.getClassLoader());
            return info;
        }

        @Override
        public DocumentInfo[] newArray(int size) {
            return new DocumentInfo[size];
        }
    };

    @Override
    public String toString() {
        return "Document{docId=" + documentId + ", name=" + displayName + ", path=" + path
                + ", uri=" + derivedUri + "}";
    }
}
