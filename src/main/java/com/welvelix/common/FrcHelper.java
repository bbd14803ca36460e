package com.welvelix.common;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.android.gms.internal.firebase_remote_config.zzeq;
import com.google.android.gms.internal.firebase_remote_config.zzes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.zzu;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.zzf;
import com.google.firebase.remoteconfig.zzj;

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
     * Fetch and activate frc data.
     */
    public static void firebaseRemoteFetchAndActivate() {
        FirebaseRemoteConfig frc = FrcHelper.mFirebaseRemoteConfig;
        zzeq fetchHandler = frc.zzjh;
        boolean developerModeEnabled = frc.zzjj.zzlo.getBoolean("is_developer_mode_enabled", false);
        long minimumFetchIntervalInSeconds = fetchHandler.zzjj.zzlo.getLong("minimum_fetch_interval_in_seconds", zzeq.zzkv);
        // Fetch with the configured settings
        Task fetchTask = fetchHandler.zzje.zzcp().continueWithTask(fetchHandler.zzjd,
                previousTask -> fetchHandler.zza(developerModeEnabled, minimumFetchIntervalInSeconds, previousTask));
        fetchTask.addOnCompleteListener(frc.zzjd, completedTask -> frc.zzb(completedTask));
        // Then activate the fetched data
        SuccessContinuation continuation = zzj.zzjm;
        ((zzu) fetchTask).onSuccessTask(TaskExecutors.MAIN_THREAD, continuation)
                .onSuccessTask(frc.zzjd, new zzf(frc))
                .addOnCompleteListener(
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
            GeneratedOutlineSupport.outline43("Frc is not ready. Key:", key, gDebug);
            return 0L;
        }

        if (mIsTestMode) {
            key = "test_" + key;
        }

        // Fall back to the second config holder when the first one has no value
        zzes getHandler = mFirebaseRemoteConfig.zzji;
        long value = 0L;
        Long found = zzes.zzb(getHandler.zzjf, key);
        if (found == null) {
            found = zzes.zzb(getHandler.zzjg, key);
        }
        if (found != null) {
            value = found;
        }
        return value;
    }

    /**
     * Get string value by key in frc.
     */
    public static String getString(String key) {
        if (!isReady()) {
            GeneratedOutlineSupport.outline43("Frc is not ready. Key:", key, gDebug);
            return null;
        }

        if (mIsTestMode) {
            key = "test_" + key;
        }

        // Fall back to the second config holder, then to an empty string
        zzes getHandler = mFirebaseRemoteConfig.zzji;
        String value = zzes.zza(getHandler.zzjf, key, "String");
        if (value == null) {
            value = zzes.zza(getHandler.zzjg, key, "String");
            if (value == null) {
                value = "";
            }
        }
        return value.trim();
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
