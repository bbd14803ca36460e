/*
 * Loads one directory listing off the UI thread and returns it as a DirectoryResult.
 * loadInBackground reads the directory's saved sort order from RecentsProvider, queries the
 * directory's provider through an unstable client, and copies the rows into an in-memory cursor
 * that adds the authority column and is sorted there. The provider cursor and client are released
 * before the method returns. One content observer is registered on both the listing Uri and the
 * saved-state Uri, so a change to either starts a new load. deliverResult, onStartLoading,
 * onCanceled and onReset keep the current result in mResult and close any result that is replaced,
 * canceled or arrives after a reset.
 */
package dev.seltadex.apps.anexplorer.loader;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import dev.seltadex.apps.anexplorer.BaseActivity;
import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.model.DirectoryResult;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;
import dev.seltadex.apps.anexplorer.provider.RecentsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists a directory's children through its provider. The cursor holds the provider's columns
 * plus "android:authority", folders first, in the directory's sort order (1/2 name, 3/4 type,
 * 5/6 date, 7/8 size; odd ascending, even descending), else in the screen's derived order (0
 * keeps the provider's order). It reloads when the provider reports a change of the listing.
 */
public class DirectoryLoader extends AsyncTaskLoader<DirectoryResult> {
    private static final String TAG = "DirectoryLoader";

    private final RootInfo mRoot;
    private final DocumentInfo mDoc;
    private final Uri mUri;
    /**
     * Read once from the hosting BaseActivity's display state; 0 when the context is not a
     * BaseActivity, which leaves the provider's order unchanged.
     */
    private final int mDerivedSortOrder;
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    /**
     * Set after the first successful query so later loads do not register the observer again;
     * cleared in onReset.
     */
    private boolean mObserving;
    /**
     * The result last delivered. The loader owns it and closes it when a newer result replaces it
     * or when the loader is reset.
     */
    private DirectoryResult mResult;

    public DirectoryLoader(Context context, int type, RootInfo root, DocumentInfo doc, Uri uri) {
        super(context);
        mRoot = root;
        mDoc = doc;
        mUri = uri;
        mDerivedSortOrder = context instanceof BaseActivity ? ((BaseActivity) context).getDisplayState().derivedSortOrder : 0;
    }

    /** The directory's saved sort order; 0 = none. */
    private int getSortOrder() {
        try (Cursor cursor = getContext().getContentResolver().query(
                RecentsProvider.buildState(mRoot.authority, mRoot.rootId, mDoc.documentId), null, null, null, null)) {
            // No saved row, or a null cursor, gives 0, which makes loadInBackground fall back to
            // the derived order.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(RecentsProvider.COLUMN_SORT_ORDER)) : 0;
        }
    }

    @Override
    public DirectoryResult loadInBackground() {
        final DirectoryResult result = new DirectoryResult();
        final ContentResolver resolver = getContext().getContentResolver();
        final String authority = mUri.getAuthority();
        // Only the saved order is stored in the result; when it is 0 the derived order still sorts
        // the rows, but result.sortOrder stays 0.
        result.sortOrder = getSortOrder();
        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            // An unstable client lets a crash in the provider's process fail this query instead of
            // this process.
            client = DocumentsApplication.acquireUnstableProviderOrThrow(resolver, authority);
            cursor = client.query(mUri, null, null, null, null);
            // This block runs only after the query returned, so a failed query registers nothing
            // and the next load tries again.
            if (!mObserving) {
                resolver.registerContentObserver(mUri, false, mObserver);
                // A sort order saved for the directory (off the UI thread) reloads it too
                resolver.registerContentObserver(RecentsProvider.buildState(mRoot.authority, mRoot.rootId, mDoc.documentId), false, mObserver);
                mObserving = true;
            }
            if (cursor != null) {
                // The copy is needed because the provider cursor is closed in the finally block
                // below.
                result.cursor = withAuthority(cursor, authority, result.sortOrder != 0 ? result.sortOrder : mDerivedSortOrder);
            }
        } catch (Exception e) {
            // Any failure is only logged; the result goes out with a null cursor, and the stored
            // sort order is kept.
            Log.w(TAG, "Failed to query " + mUri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) {
                client.release();
            }
        }
        return result;
    }

    private static Cursor withAuthority(Cursor cursor, String authority, int sortOrder) {
        final String[] providerColumns = cursor.getColumnNames();
        // The authority is appended as the last column, so every provider column keeps its index.
        final String[] columns = Arrays.copyOf(providerColumns, providerColumns.length + 1);
        columns[providerColumns.length] = DocumentInfo.COLUMN_AUTHORITY;
        final List<Object[]> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            final Object[] row = new Object[columns.length];
            for (int i = 0; i < providerColumns.length; i++) {
                // The type is read per cell, so each value keeps its own type. The default branch
                // covers strings and null fields.
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row[i] = cursor.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row[i] = cursor.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        row[i] = cursor.getBlob(i);
                        break;
                    default:
                        row[i] = cursor.getString(i);
                }
            }
            row[providerColumns.length] = authority;
            rows.add(row);
        }
        if (sortOrder != 0) {
            // Sorting happens here because a MatrixCursor cannot be reordered after its rows are
            // added.
            Collections.sort(rows, comparator(Arrays.asList(columns), sortOrder));
        }
        // The row count is given as the initial capacity.
        final MatrixCursor result = new MatrixCursor(columns, rows.size());
        for (Object[] row : rows) {
            result.addRow(row);
        }
        return result;
    }

    private static Comparator<Object[]> comparator(List<String> columns, final int sortOrder) {
        final int mime = columns.indexOf(Document.COLUMN_MIME_TYPE);
        final int name = columns.indexOf(Document.COLUMN_DISPLAY_NAME);
        final int key;
        // Orders 1–2 sort by name, 3–4 by MIME type, 5–6 by last modified and anything above 6 by
        // size. For example, 6 sorts by last modified, newest first. A key column the provider
        // lacks gives index −1, so every key compares equal and only the name decides.
        if (sortOrder <= 2) {
            key = name;
        } else if (sortOrder <= 4) {
            key = mime;
        } else if (sortOrder <= 6) {
            key = columns.indexOf(Document.COLUMN_LAST_MODIFIED);
        } else {
            key = columns.indexOf(Document.COLUMN_SIZE);
        }
        return new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                final boolean dirA = mime >= 0 && Document.MIME_TYPE_DIR.equals(a[mime]);
                final boolean dirB = mime >= 0 && Document.MIME_TYPE_DIR.equals(b[mime]);
                if (dirA != dirB) {
                    // Folder-first is returned before the direction is applied, so folders stay on
                    // top in descending orders too.
                    return dirA ? -1 : 1;
                }
                int r = compareValues(key >= 0 ? a[key] : null, key >= 0 ? b[key] : null);
                // Ties on type, date or size fall back to the name; when the key is the name,
                // nothing further is compared.
                if (r == 0 && key != name && name >= 0) {
                    r = compareValues(a[name], b[name]);
                }
                // Odd orders keep the comparison and even orders negate it, including the name
                // tie-break. For example, order 4 sorts types Z to A, and names Z to A within one
                // type.
                return sortOrder % 2 == 1 ? r : -r;
            }
        };
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls sort before any value, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            // Integer cells arrive as Long, so sizes compare as numbers: 9 comes before 10,
            // whereas as strings "10" would come first. Doubles are truncated, so 1.2 and 1.5
            // compare equal.
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        // Mixed types and strings compare by text, ignoring case.
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    @Override
    public void deliverResult(DirectoryResult result) {
        if (isReset()) {
            // A load that finishes after a reset has no receiver, so its result is closed here.
            if (result != null) {
                result.close();
            }
            return;
        }
        final DirectoryResult oldResult = mResult;
        mResult = result;
        // While the loader is stopped, the result is only stored; onStartLoading delivers it
        // later.
        if (isStarted()) {
            super.deliverResult(result);
        }
        // The old result is closed only after the new one is delivered, so the UI never holds a
        // closed cursor. The identity check keeps a redelivered mResult open.
        if (oldResult != null && oldResult != result) {
            oldResult.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        // takeContentChanged reports an observer notification that arrived while the loader was
        // stopped; in that case the cached rows are shown first and then reloaded.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A canceled load's result goes to onCanceled and is closed there; mResult stays cached.
        cancelLoad();
    }

    @Override
    public void onCanceled(DirectoryResult result) {
        if (result != null) {
            result.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stops any running load before the cached result is closed, so no result is delivered
        // after this point.
        onStopLoading();
        if (mResult != null) {
            mResult.close();
        }
        mResult = null;
        if (mObserving) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
    }
}
