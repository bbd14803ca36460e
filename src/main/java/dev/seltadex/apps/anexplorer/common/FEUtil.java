/*
 * Static helpers with no shared state. They look up document ids through the external-storage
 * provider, list a directory document's children through its provider, copy file trees
 * recursively, lighten colors, classify names and MIME types, and read region, view-mode and date
 * settings. Settings come from MainConfigHost and queries go through the context's content
 * resolver, so callers need a live Context.
 */
package dev.seltadex.apps.anexplorer.common;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.DebugUtils;
import com.welvelix.common.util.FileUtils;

import dev.seltadex.apps.anexplorer.misc.EZFileUtils;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;
import dev.seltadex.apps.anexplorer.provider.ExternalStorageProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * File, document, region and display helpers of the app.
 */
public class FEUtil {

    /**
     * The external-storage provider's document id of a file.
     */
    public static String getDocIdForFile(Context context, File file) throws FileNotFoundException {
        // acquireContentProviderClient gives null when no provider answers the authority, and that
        // case is turned into the declared FileNotFoundException.
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(RootInfo.EXTERNAL_STORAGE_AUTHORITY);
        if (client == null) {
            throw new FileNotFoundException("No provider for " + RootInfo.EXTERNAL_STORAGE_AUTHORITY);
        }
        try {
            // The cast reaches the provider object in this process. Because release sits in
            // finally, the client is freed whether or not the lookup throws.
            return ((ExternalStorageProvider) client.getLocalContentProvider()).getDocIdForFile(file);
        } finally {
            client.release();
        }
    }

    /**
     * The children of a directory document as its provider lists them; empty when they can't be read.
     */
    public static List<DocumentInfo> getChildDocumentInfos(Context context, DocumentInfo documentInfo) {
        List<DocumentInfo> children = new ArrayList<>();
        Uri childrenUri = DebugUtils.buildChildDocumentsUri(documentInfo.authority, documentInfo.documentId);
        Cursor cursor = null;
        try {
            // Any failure while querying or reading rows clears what was gathered, so callers get
            // either the whole listing or an empty one, never a part.
            cursor = context.getContentResolver().query(childrenUri, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                children.add(DocumentInfo.fromCursor(cursor, documentInfo.authority));
            }
        } catch (Exception e) {
            children.clear();
        } finally {
            DebugUtils.closeQuietly(cursor);
        }
        return children;
    }

    /**
     * Copies a file, or a folder with everything in it, to target; the path of each source that
     * could not be copied is added to failedFiles. Stops when cancel says so.
     */
    public static void copyFile(File source, File target, EZFileUtils.Cancel cancel, List<String> failedFiles) {
        // Checked on entry to every file and folder, so a cancel stops the walk at the next entry
        // and leaves whatever was already copied in place.
        if (cancel != null && cancel.isCancelled()) {
            return;
        }
        if (source.isDirectory()) {
            File[] children = source.listFiles();
            // A folder whose listing is null, or whose target can't be found or made as a
            // directory, counts as one failure, and none of its children are tried.
            if (children == null || (!target.isDirectory() && !target.mkdirs())) {
                failedFiles.add(source.getAbsolutePath());
                return;
            }
            for (File child : children) {
                copyFile(child, new File(target, child.getName()), cancel, failedFiles);
            }
        } else {
            try {
                FileUtils.copyFile(source, target, false, false);
            } catch (IOException e) {
                failedFiles.add(source.getAbsolutePath());
            }
        }
    }

    /**
     * The color mixed 40% towards white.
     */
    public static int getLightColor(int color) {
        return Color.argb(Color.alpha(color), lighten(Color.red(color)), lighten(Color.green(color)),
                lighten(Color.blue(color)));
    }

    /**
     * Adds two fifths of the distance to 255, using integer division: 100 becomes 100 + 155*2/5 =
     * 162, 0 becomes 102, and 255 stays 255, so results stay within 0 to 255.
     */
    private static int lighten(int channel) {
        return channel + (255 - channel) * 2 / 5;
    }

    public static boolean isInvisibleFile(String name) {
        // A null name is never hidden; any name starting with a dot is.
        return name != null && name.startsWith(".");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * The fake region set in the developer panel, else the device's region.
     */
    public static String getRegion(Context context) {
        String fakeRegion = MainConfigHost.getFakeRegion(context);
        // TextUtils.isEmpty treats null and empty alike, so an unset fake region falls back to the
        // device region.
        if (!TextUtils.isEmpty(fakeRegion)) {
            return fakeRegion;
        }
        return AndroidUtils.getRegion(context);
    }

    public static String getHumanFriendlyByteCount(long byteCount) {
        return AndroidUtils.getHumanFriendlyByteCount(byteCount);
    }

    /**
     * The view mode (1 list, 2 grid) the user chose for this kind of root.
     */
    public static int getUserMode(Context context, RootInfo root) {
        // The kinds are checked in this order, so a root reporting more than one kind uses the
        // first match; a null root uses the general mode.
        if (root != null && root.isImages()) {
            return MainConfigHost.getUserModeImage(context);
        } else if (root != null && root.isVideos()) {
            return MainConfigHost.getUserModeVideo(context);
        } else if (root != null && root.isApps()) {
            return MainConfigHost.getUserModeUserApp(context);
        }
        return MainConfigHost.getUserMode(context);
    }

    /**
     * With dayOnly, "Today", "Yesterday", "3 days ago" or the date; else the date and time.
     */
    public static String getHumanFriendlyTimeString(Context context, long time, long now, boolean dayOnly) {
        if (dayOnly) {
            // With DAY_IN_MILLIS as the smallest unit, the result counts whole days rather than
            // hours or minutes relative to now.
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_MONTH).toString();
        }
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
