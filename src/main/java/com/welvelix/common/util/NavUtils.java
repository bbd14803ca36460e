/*
 * Static helpers for screens: a process-wide application context, a store link with a web
 * fallback, file sharing through a chooser, the recycle-bin folder, null-safe equality and
 * dismissing a tagged dialog. gContext is the only shared state, and it stays null until set is
 * called.
 */
package com.welvelix.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import java.io.File;

/**
 * The app context, store, share and recycle-bin helpers.
 */
public class NavUtils {
    /**
     * Stays null until set runs; it holds the application context, not an activity, so keeping it
     * static does not hold a screen.
     */
    public static Context gContext;

    public static void set(Application application) {
        gContext = application.getApplicationContext();
    }

    /**
     * Opens the store page of the package; the labels are optional tracking texts.
     */
    public static void goToMarket(Activity activity, String packageName, String source, String medium, String campaign, boolean useGooglePlay) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Pinning the package makes the market uri fail when that app is absent; the catch then
        // opens the web page.
        if (useGooglePlay) {
            intent.setPackage("com.android.vending");
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void shareFile(Activity activity, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, AndroidUtils.getFileUri(activity, new File(path)));
        // Without the read grant the receiving app could not open the content uri from
        // AndroidUtils.getFileUri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The recycle-bin folder: the one kept in the settings, else a folder on the primary storage.
     */
    public static String getRecycleBinPath(Context context) {
        String path = MainConfigHost.getRecycleBinPath(context);
        // isEmpty covers both null and an empty string, so an unset setting falls back to the
        // hidden folder on the primary storage.
        if (TextUtils.isEmpty(path)) {
            path = new File(Environment.getExternalStorageDirectory(), ".ez_recycle_bin").getAbsolutePath();
        }
        return path;
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void dismissDialogFragment(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }
}
