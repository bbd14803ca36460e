/*
 * Keeps a per-directory sort order in a private SharedPreferences file and exposes it through the
 * ContentProvider calls, plus a one-row roots listing for the recents root. buildState makes the
 * Uri whose encoded path becomes the preference key. query reads the key, and insert writes it and
 * notifies observers of that same Uri. Update and delete are refused, so a saved order can be
 * overwritten but not removed.
 */
package dev.seltadex.apps.anexplorer.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Root;

import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.List;

/**
 * The state the app keeps per directory: its sort order, under the Uri buildState gives for the
 * directory's authority, root id and document id. Querying that Uri gives one row with the saved
 * "sortOrder", or no row when none was saved. Its one root is the recents screen's.
 */
public class RecentsProvider extends ContentProvider {
    public static final String AUTHORITY = RootInfo.RECENTS_AUTHORITY;
    /**
     * Column name both in query results and in the values insert expects.
     */
    public static final String COLUMN_SORT_ORDER = "sortOrder";
    private static final String PATH_STATE = "state";

    /**
     * Four segments: "state", authority, root id and document id. appendPath encodes each one, so
     * a slash inside an id stays in its own segment, e.g. "a/b" becomes "a%2Fb".
     */
    public static Uri buildState(String authority, String rootId, String documentId) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(PATH_STATE)
                .appendPath(authority).appendPath(rootId).appendPath(documentId).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The same private file is opened on each call, keyed by encoded path.
     */
    private SharedPreferences getState() {
        return getContext().getSharedPreferences("recents_state", Context.MODE_PRIVATE);
    }

    /** The directory's key: the Uri's encoded path, so that every part stays apart. */
    private static String getKey(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        // Anything but exactly four segments led by "state" is refused with
        // IllegalArgumentException.
        if (segments.size() != 4 || !PATH_STATE.equals(segments.get(0))) {
            throw new IllegalArgumentException("Unsupported Uri " + uri);
        }
        return uri.getEncodedPath();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The roots Uri is checked first, because getKey would throw on it.
        if (uri.equals(DocumentsContract.buildRootsUri(AUTHORITY))) {
            final MatrixCursor roots = new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_TITLE});
            roots.addRow(new Object[]{RootInfo.ROOT_ID_RECENTS, getContext().getString(R.string.root_recent)});
            return roots;
        }
        final String key = getKey(uri);
        final MatrixCursor result = new MatrixCursor(new String[]{COLUMN_SORT_ORDER});
        // The contains check tells an unsaved directory, with no row, from a saved order of 0. The
        // default passed to getInt is never used.
        if (getState().contains(key)) {
            result.addRow(new Object[]{getState().getInt(key, 0)});
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // values must carry COLUMN_SORT_ORDER as an integer. An existing key is simply
        // overwritten. apply updates the in-memory preferences at once and writes the file later,
        // so observers notified next already read the new value.
        getState().edit().putInt(getKey(uri), values.getAsInteger(COLUMN_SORT_ORDER)).apply();
        getContext().getContentResolver().notifyChange(uri, null, false);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes go through insert, which overwrites.
        throw new UnsupportedOperationException("Unsupported Uri " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unsupported Uri " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // None of this provider's Uris has a MIME type.
        return null;
    }
}
