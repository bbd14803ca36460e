package com.welvelix.common;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Singleton class dealing with firebase remote configuration.
 */
public class FrcHelper {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public interface FrcHelperCallback {
        void onRefresh();
    }

    public static FirebaseRemoteConfig mFirebaseRemoteConfig;
    public static boolean mIsTestMode;
    public static boolean mForceRefresh;
    public static FrcHelperCallback gCallback;
    public static volatile boolean gIsFrcInitialized = false;
    public static volatile long gLastRefreshedFrcVersionId = 0L;

    /**
     * Set up frc with the app's defaults (test mode and force refresh come from the app's settings), then fetch and activate.
     */
    public static void init(boolean isTestMode, boolean forceRefresh, int defaultsXmlResId, FrcHelperCallback frcHelperCallback) {
        gCallback = frcHelperCallback;
        mIsTestMode = isTestMode;
        mForceRefresh = forceRefresh;
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaultsAsync(defaultsXmlResId);
        gIsFrcInitialized = true;
        new FrcFetchTask().run();
    }

    /**
     * Fetch and activate frc data.
     */
    public static void firebaseRemoteFetchAndActivate() {
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(
                new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            gDebug.d("Fetch and activate succeeded");
                            onFrcRefreshed();
                        } else {
                            gDebug.d("Fetch failed");
                        }
                    }
                }
        );
    }

    /**
     * Get long value by key in frc.
     */
    public static long getLong(String key) {
        if (!isReady()) {
            gDebug.w("Frc is not ready. Key:" + key);
            return 0L;
        }

        if (mIsTestMode) {
            key = "test_" + key;
        }

        return mFirebaseRemoteConfig.getLong(key);
    }

    /**
     * Get string value by key in frc.
     */
    public static String getString(String key) {
        if (!isReady()) {
            gDebug.w("Frc is not ready. Key:" + key);
            return null;
        }

        if (mIsTestMode) {
            key = "test_" + key;
        }

        return mFirebaseRemoteConfig.getString(key).trim();
    }

    /**
     * Get frc version id.
     */
    public static long getVersionId() {
        long newVersionId = getLong("");
        return newVersionId;
    }

    /**
     * Check if FRC is in force refresh mode.
     */
    public static boolean isInForceRefreshMode() {
        return mForceRefresh;
    }

    /**
     * Check if FRC is ready to use its data.
     */
    public static boolean isReady() {
        return mFirebaseRemoteConfig != null && gIsFrcInitialized;
    }

    public static synchronized void onFrcRefreshed() {
        gDebug.d("==> onFrcRefreshed");
        long versionId = getVersionId();
        // Ensure FrcHelperCallback.onRefresh() callback will not be triggered repeatedly for the same version id.
        if (gLastRefreshedFrcVersionId > 0 && gLastRefreshedFrcVersionId == versionId) {
            return;
        }
        gLastRefreshedFrcVersionId = versionId;

        if (gCallback != null) {
            gCallback.onRefresh();
        }
    }
}
