/*
 * Static helpers with no shared state besides NavUtils.gContext, which isOtherBuild reads. They
 * check versions, installer and root state, start intents and snackbars, darken colors, and walk
 * folders recursively. The two folder walks share one pattern: a non-folder is a leaf, and an
 * unlistable folder counts as empty.
 */
package dev.seltadex.apps.anexplorer.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.welvelix.common.util.NavUtils;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;

/**
 * Version checks, intents, messages and folder counts used across the app.
 */
public class Utils {
    /**
     * The fixed package name behind the share link, independent of the running package.
     */
    private static final String APP_PACKAGE = "es.fileexplorer.filebrowser.ezfilemanager";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True when the app was not installed from Google Play.
     */
    public static boolean isOtherBuild() {
        if (NavUtils.gContext == null) {
            // Before gContext is set, the build counts as a store install.
            return false;
        }
        PackageManager pm = NavUtils.gContext.getPackageManager();
        // A null installer, as for a sideloaded install, makes this true.
        return !PLAY_STORE_PACKAGE.equals(pm.getInstallerPackageName(NavUtils.gContext.getPackageName()));
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that startActivity would resolve,
        // meaning those taking CATEGORY_DEFAULT.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * True when an su binary is found in one of the usual places.
     */
    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/su/bin/su"};
        for (String path : paths) {
            // Only the file's existence is checked, not whether it can run.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDir(String mimeType) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void showError(Activity activity, int messageResId) {
        showSnackBar(activity, activity.getString(messageResId));
    }

    public static void showSnackBar(Activity activity, String text) {
        // Anchors the snackbar on the activity's content view.
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * duration is a Snackbar length (0 is LENGTH_LONG); the action runs the listener.
     */
    public static void showSnackBar(Activity activity, String text, int duration, String action,
                                    View.OnClickListener listener) {
        Snackbar.make(activity.findViewById(android.R.id.content), text, duration).setAction(action, listener).show();
    }

    public static void openFeedback(Activity activity) {
        // The bare mailto: Uri limits the chooser to mail apps and presets no recipient, only the
        // subject.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " Feedback");
        activity.startActivity(intent);
    }

    public static void openPlaystore(Activity activity) {
        NavUtils.goToMarket(activity, activity.getPackageName(), null, null, null, true);
    }

    public static Uri getAppShareUri() {
        return Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PACKAGE);
    }

    /**
     * The status bar shade of a color: the same hue, 20% darker.
     */
    public static int getStatusBarColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Hue, saturation and alpha are kept, and only the value drops. For example, V 0.5 becomes
        // 0.4, and pure black stays black.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * The number of files in a folder and its subfolders; a file counts as one.
     */
    public static long getDirectoryFileCount(File file) {
        if (!file.isDirectory()) {
            // Folders themselves are not counted, so an empty folder gives 0 and a missing path
            // gives 0.
            return file.exists() ? 1 : 0;
        }
        long count = 0;
        File[] children = file.listFiles();
        // listFiles returns null for an unreadable folder, which then counts as 0.
        if (children != null) {
            for (File child : children) {
                count += getDirectoryFileCount(child);
            }
        }
        return count;
    }

    /**
     * The bytes of a file, or of every file in a folder and its subfolders.
     */
    public static long getDirectorySize(File file) {
        if (!file.isDirectory()) {
            // File.length is 0 for a missing path; folders add only their files' bytes, not their
            // own.
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirectorySize(child);
            }
        }
        return size;
    }
}
