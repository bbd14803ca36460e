/*
 * Robolectric shadow for DocumentsProvider that sends both SQL-style query calls into the
 * provider's real Bundle-taking query. The five-argument form hands on to the six-argument form
 * with no cancellation signal. The six-argument form packs selection, arguments and sort order
 * into a query Bundle before calling the real object.
 */
package dev.seltadex.apps.anexplorer.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

/**
 * On a device a query reaches a DocumentsProvider through its binder transport, which calls the
 * Bundle form; Robolectric calls the SQL form, which DocumentsProvider refuses. This routes the
 * SQL form as the transport does.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {
    /**
     * Robolectric injects the provider instance this shadow stands for; the calls below go to its
     * real Bundle form, not back through the shadow.
     */
    @RealObject
    private DocumentsProvider mProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                           CancellationSignal cancellationSignal) {
        // createSqlQueryBundle keeps the selection, its arguments and the sort order under the
        // standard query-argument keys, so the provider receives the same parameters.
        return mProvider.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), cancellationSignal);
    }
}
