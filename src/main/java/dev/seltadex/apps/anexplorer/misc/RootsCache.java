/*
 * Caches, per provider authority, the RootInfo list read from that provider's roots Uri. The first
 * read of any kind loads every authority, and later calls reread one authority or all. Every
 * method that touches the map is synchronized on the cache, so loads and reads do not interleave.
 * The static updateRoots first has the in-process storage provider rebuild its roots and then
 * rereads them into the app's shared cache.
 */
package dev.seltadex.apps.anexplorer.misc;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.DocumentsContract;
import android.util.Log;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.model.RootInfo;
import dev.seltadex.apps.anexplorer.provider.ExternalStorageProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The roots of the app's documents providers, read on first use and again on updateRoots.
 */
public class RootsCache {
    private static final String TAG = "RootsCache";

    /** The providers asked for roots, in drawer order; those not installed are skipped. */
    public static final String[] AUTHORITIES = new String[]{
            RootInfo.EXTERNAL_STORAGE_AUTHORITY, RootInfo.MEDIA_AUTHORITY, RootInfo.APPS_AUTHORITY,
            RootInfo.RECENTS_AUTHORITY};

    private final Context mContext;
    /**
     * Insertion order follows AUTHORITIES, so getRoots lists roots in that order. Putting a new
     * list under an existing key keeps the key's position.
     */
    private final Map<String, List<RootInfo>> mRoots = new LinkedHashMap<>();
    /**
     * Set by update; ensureLoaded uses it to run the full load only once.
     */
    private boolean mLoaded;

    public RootsCache(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Reads the roots of every provider again. */
    public synchronized void update() {
        for (String authority : AUTHORITIES) {
            // Each provider's list is replaced whole; a provider that fails to answer gets an
            // empty list.
            mRoots.put(authority, loadRoots(authority));
        }
        mLoaded = true;
    }

    /** Reads the roots of one provider again. */
    public synchronized void updateAuthority(String authority) {
        // Loading everything first keeps the map in AUTHORITIES order; otherwise the first
        // authority updated would come first.
        ensureLoaded();
        mRoots.put(authority, loadRoots(authority));
    }

    /**
     * Called only from synchronized methods, so it runs under the cache's lock.
     */
    private void ensureLoaded() {
        if (!mLoaded) {
            update();
        }
    }

    private List<RootInfo> loadRoots(String authority) {
        final List<RootInfo> roots = new ArrayList<>();
        final ContentResolver resolver = mContext.getContentResolver();
        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            // An unstable client keeps a crash in the provider's process from taking this process
            // down.
            client = resolver.acquireUnstableContentProviderClient(authority);
            if (client == null) {
                // A provider that is not installed still gets an entry, holding an empty list.
                return roots;
            }
            cursor = client.query(DocumentsContract.buildRootsUri(authority), null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                roots.add(RootInfo.fromRootsCursor(authority, cursor));
            }
        } catch (Exception e) {
            // Roots read before the failure are still returned.
            Log.w(TAG, "Failed to load roots of " + authority, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) {
                client.release();
            }
        }
        return roots;
    }

    public synchronized List<RootInfo> getRoots() {
        ensureLoaded();
        // Returns a new list on each call, so callers cannot change the cache through it.
        final List<RootInfo> roots = new ArrayList<>();
        for (List<RootInfo> list : mRoots.values()) {
            roots.addAll(list);
        }
        return roots;
    }

    public synchronized RootInfo getRoot(String authority, String rootId) {
        // A linear scan over all roots; null when no authority and id pair matches.
        for (RootInfo root : getRoots()) {
            if (root.authority.equals(authority) && root.rootId.equals(rootId)) {
                return root;
            }
        }
        return null;
    }

    public RootInfo getPrimaryRoot() {
        return getRoot(RootInfo.EXTERNAL_STORAGE_AUTHORITY, RootInfo.ROOT_ID_PRIMARY);
    }

    public synchronized ArrayList<RootInfo> getAllSecondaryRoot() {
        final ArrayList<RootInfo> roots = new ArrayList<>();
        for (RootInfo root : getRoots()) {
            // Keeps provider order, so getSecondaryRoot's first entry is the first card the
            // provider listed.
            if (root.isSecondaryStorage()) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The first secondary storage, or null. */
    public RootInfo getSecondaryRoot() {
        final ArrayList<RootInfo> roots = getAllSecondaryRoot();
        return roots.isEmpty() ? null : roots.get(0);
    }

    public RootInfo getRecycleBinRoot() {
        return getRoot(RootInfo.EXTERNAL_STORAGE_AUTHORITY, RootInfo.ROOT_ID_RECYCLE_BIN);
    }

    /**
     * After a provider's roots changed (a bookmark added): the external-storage provider rebuilds
     * its roots, then the app's cache reads that provider's roots again.
     */
    public static void updateRoots(Context context, String authority) {
        if (RootInfo.EXTERNAL_STORAGE_AUTHORITY.equals(authority)) {
            final ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(authority);
            if (client != null) {
                try {
                    ((ExternalStorageProvider) client.getLocalContentProvider()).updateRoots();
                } finally {
                    client.release();
                }
            }
        }
        // Every authority is reread here, whether or not it was rebuilt above.
        DocumentsApplication.getRootsCache(context).updateAuthority(authority);
    }
}
