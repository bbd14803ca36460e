/*
 * Stores bookmarked folders in a private SharedPreferences file and serves them through a content
 * Uri with a single path segment. Each bookmark is a JSON string stored under its numeric id as
 * key, next to a next_id counter. readBookmarks turns these entries back into a map ordered by id,
 * which both query and insert use. queryBookmarks is static so other code can build the same
 * cursor from a Context alone.
 */
package dev.seltadex.apps.anexplorer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * The bookmarked folders: insert a "path", "title" and "root_id" into buildBookmark() to add one
 * (null when the path is missing or already bookmarked); a query lists them by "_id".
 */
public class ExplorerProvider extends ContentProvider {
    public static final String AUTHORITY = "es.fileexplorer.filebrowser.ezfilemanager.explorer";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ROOT_ID = "root_id";
    private static final String PATH_BOOKMARK = "bookmark";
    /**
     * Counter key stored beside the bookmarks; readBookmarks must skip it because its value is a
     * long, not JSON.
     */
    private static final String KEY_NEXT_ID = "next_id";
    private static final String[] COLUMNS = new String[]{COLUMN_ID, COLUMN_PATH, COLUMN_TITLE, COLUMN_ROOT_ID};

    public static Uri buildBookmark() {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(PATH_BOOKMARK).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static SharedPreferences getBookmarks(Context context) {
        return context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    private static void checkUri(Uri uri) {
        // Only the bare bookmark Uri is accepted; a Uri with an id appended, like the one insert
        // returns, fails this check.
        if (uri.getPathSegments().size() != 1 || !PATH_BOOKMARK.equals(uri.getPathSegments().get(0))) {
            throw new IllegalArgumentException("Unsupported Uri " + uri);
        }
    }

    /** The bookmarks by id, each as its JSON object. */
    private static Map<Long, JSONObject> readBookmarks(Context context) {
        // A TreeMap on Long keys orders numerically: keys "2" and "10" come out as 2 then 10,
        // where string order would put 10 first.
        final Map<Long, JSONObject> bookmarks = new TreeMap<>();
        for (Map.Entry<String, ?> entry : getBookmarks(context).getAll().entrySet()) {
            if (!KEY_NEXT_ID.equals(entry.getKey())) {
                try {
                    bookmarks.put(Long.valueOf(entry.getKey()), new JSONObject((String) entry.getValue()));
                } catch (JSONException e) {
                    // One unparsable entry fails the whole read instead of being skipped.
                    throw new IllegalStateException(e);
                }
            }
        }
        return bookmarks;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        return queryBookmarks(getContext());
    }

    /**
     * The bookmarks as a query gives them, read in this process without a resolver, so that the
     * external-storage provider can list them while the providers start.
     */
    public static Cursor queryBookmarks(Context context) {
        final MatrixCursor result = new MatrixCursor(COLUMNS);
        for (Map.Entry<Long, JSONObject> bookmark : readBookmarks(context).entrySet()) {
            // optString gives "" for a missing path, while title and root_id fall back to null; a
            // null title passed to insert is never stored, because JSONObject.put with a null
            // value removes the key.
            result.addRow(new Object[]{bookmark.getKey(), bookmark.getValue().optString(COLUMN_PATH),
                    bookmark.getValue().optString(COLUMN_TITLE, null), bookmark.getValue().optString(COLUMN_ROOT_ID, null)});
        }
        return result;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        final String path = values.getAsString(COLUMN_PATH);
        if (path == null) {
            return null;
        }
        for (JSONObject bookmark : readBookmarks(getContext()).values()) {
            // Exact string match, so /a/b and /a/b/ count as different bookmarks.
            if (path.equals(bookmark.optString(COLUMN_PATH))) {
                return null;
            }
        }
        // Ids start at 1 and only grow; delete is unsupported, so no id is ever freed or reused.
        final long id = getBookmarks(getContext()).getLong(KEY_NEXT_ID, 1);
        final JSONObject bookmark = new JSONObject();
        try {
            bookmark.put(COLUMN_PATH, path);
            bookmark.put(COLUMN_TITLE, values.getAsString(COLUMN_TITLE));
            bookmark.put(COLUMN_ROOT_ID, values.getAsString(COLUMN_ROOT_ID));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // One edit writes the bookmark and the next counter together. apply() updates the
        // in-memory preferences at once, so the next readBookmarks sees the new entry before the
        // disk write finishes. For example, the first insert stores key "1" and sets next_id to 2.
        getBookmarks(getContext()).edit().putString(String.valueOf(id), bookmark.toString()).putLong(KEY_NEXT_ID, id + 1).apply();
        // Returns the bookmark Uri with the new id appended, ending in bookmark/1 for the first
        // one.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unsupported Uri " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unsupported Uri " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
