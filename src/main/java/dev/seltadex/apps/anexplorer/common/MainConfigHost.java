/*
 * Static getters and setters for app settings, all stored in one private SharedPreferences file
 * named by a shared ConfigProxy. Most keys go through the proxy's getValue/setValue. The fake
 * region, first install time and recycle-bin path instead open the same file directly by its name
 * for reads and use the proxy's editor for writes. Each getter returns a fixed default when the
 * key is absent.
 */
package dev.seltadex.apps.anexplorer.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvelix.common.ConfigProxy;

public class MainConfigHost {

    /**
     * Its mConfigFileName is also used by the direct SharedPreferences reads below, so both access
     * styles work on the same store.
     */
    public static ConfigProxy gConfigProxy = new ConfigProxy("ez_main");

    /**
     * Returns null when no region has been stored or when no preferences object is obtained.
     */
    public static String getFakeRegion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(gConfigProxy.mConfigFileName, Context.MODE_PRIVATE);
        if (preferences != null) {
            return preferences.getString("FakeRegion", null);
        }
        return null;
    }

    /**
     * Returns false without writing when no editor can be created. Otherwise commit() writes
     * synchronously and returns whether the write succeeded. Under SharedPreferences rules, a null
     * region removes the key.
     */
    public static boolean setFakeRegion(Context context, String region) {
        SharedPreferences.Editor editor = gConfigProxy.createPreferenceEditor(context);
        if(editor == null) {
            return false;
        }
        editor.putString("FakeRegion", region);
        return editor.commit();
    }

    public static boolean getAlwaysShowAdsEnabled(Context context) {
        return gConfigProxy.getValue(context, "always_show_ads", false);
    }

    public static boolean isDebugEnabled(Context context) {
        return gConfigProxy.getValue(context, "debug_enabled", false);
    }

    public static boolean isGtmTestEnabled(Context context) {
        return gConfigProxy.getValue(context, "gtm_test_enabled", false);
    }


    /**
     * Returns 0 until setFirstInstallTime has stored a value under the same key; callers can treat
     * 0 as not yet recorded.
     */
    public static long getFreshInstallTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(gConfigProxy.mConfigFileName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            return sharedPreferences.getLong("first_install_time", 0);
        }
        return 0;
    }

    public static boolean setFirstInstallTime(Context context, long firstInstallTime) {
        SharedPreferences.Editor editor = gConfigProxy.createPreferenceEditor(context);
        if(editor == null) {
            return false;
        }
        editor.putLong("first_install_time", firstInstallTime);
        return editor.commit();
    }

    public static boolean shouldShowProviderNameWhenShowAd(Context context) {
        return gConfigProxy.getValue(context, "show_toast_when_show_ad", false);
    }

    public static void setNeverShowRecommendtoUsEzGallery(Context context, boolean neverShowRecommendToUsEzGallery) {
        gConfigProxy.setValue(context, "never_recommend_to_us_ez_gallery", neverShowRecommendToUsEzGallery);
    }

    /**
     * 0 means no version code has been saved yet.
     */
    public static int getVersionCode(Context context) {
        return gConfigProxy.getValue(context, "VersionCode", 0);
    }

    public static boolean setVersionCode(Context context, int versionCode) {
        return gConfigProxy.setValue(context, "VersionCode", versionCode);
    }

    /**
     * -1 means no random number has been assigned yet, since the setter is the only other writer
     * shown.
     */
    public static int getUserRandomNumber(Context context) {
        return gConfigProxy.getValue(context, "user_random_number", -1);
    }

    public static boolean setUserRandomNumber(Context context, int userRandomNumber) {
        return gConfigProxy.setValue(context, "user_random_number", userRandomNumber);
    }

    public static boolean setFreshInstallVersionCode(Context context, int versionCode) {
        return gConfigProxy.setValue(context, "FreshInstallVersionCode", versionCode);
    }

    public static int getFreshInstallVersionCode(Context context) {
        return gConfigProxy.getValue(context, "FreshInstallVersionCode", 0);
    }

    /**
     * The per-category user modes default to 2; only the user-app mode below defaults to 1.
     */
    public static int getUserMode(Context context) {
        return gConfigProxy.getValue(context, "user_mode", 2);
    }

    public static boolean setUserMode(Context context, int userMode) {
        return gConfigProxy.setValue(context, "user_mode", userMode);
    }

    public static int getUserModeImage(Context context) {
        return gConfigProxy.getValue(context, "user_mode_image", 2);
    }

    public static boolean setUserModeImage(Context context, int userModeImage) {
        return gConfigProxy.setValue(context, "user_mode_image", userModeImage);
    }

    public static int getUserModeAudio(Context context) {
        return gConfigProxy.getValue(context, "user_mode_audio", 2);
    }

    public static boolean setUserModeAudio(Context context, int userModeAudio) {
        return gConfigProxy.setValue(context, "user_mode_audio", userModeAudio);
    }

    public static int getUserModeVideo(Context context) {
        return gConfigProxy.getValue(context, "user_mode_video", 2);
    }

    public static boolean setUserModeVideo(Context context, int userModeVideo) {
        return gConfigProxy.setValue(context, "user_mode_video", userModeVideo);
    }

    public static int getUserModeDocument(Context context) {
        return gConfigProxy.getValue(context, "user_mode_document", 2);
    }

    public static boolean setUserModeDocument(Context context, int userModeDocument) {
        return gConfigProxy.setValue(context, "user_mode_document", userModeDocument);
    }

    public static int getUserModeArchive(Context context) {
        return gConfigProxy.getValue(context, "user_mode_archive", 2);
    }

    public static boolean setUserModeArchive(Context context, int userModeArchive) {
        return gConfigProxy.setValue(context, "user_mode_archive", userModeArchive);
    }

    public static int getUserModeUserApp(Context context) {
        return gConfigProxy.getValue(context, "user_mode_user_app", 1);
    }

    public static boolean setUserModeUserApp(Context context, int userModeUserApp) {
        return gConfigProxy.setValue(context, "user_mode_user_app", userModeUserApp);
    }


    /**
     * Unlike the other setters, this one reports nothing: the commit result is ignored, and a
     * missing editor means no write at all.
     */
    public static void setRecycleBinPath(Context context, String recycleBinPath) {
        SharedPreferences.Editor editor = gConfigProxy.createPreferenceEditor(context);
        if (editor != null) {
            editor.putString("recycle_bin_path", recycleBinPath);
            editor.commit();
        }
    }

    /**
     * Returns null when no recycle-bin path has been stored.
     */
    public static String getRecycleBinPath(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(gConfigProxy.mConfigFileName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            return sharedPreferences.getString("recycle_bin_path", null);
        }
        return null;
    }
}
