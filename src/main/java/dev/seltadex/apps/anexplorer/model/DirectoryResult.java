/*
 * Holds one loaded directory listing; close() closes the cursor and sets it to null, so a second
 * close() does nothing.
 */
package dev.seltadex.apps.anexplorer.model;

import android.database.Cursor;

import java.io.Closeable;

/**
 * A directory listing: the children cursor and its sort order (0 = none).
 */
public class DirectoryResult implements Closeable {
    public Cursor cursor;
    public int sortOrder;

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = null;
    }
}
