package com.welvelix.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.welvelix.common.track.EasyTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Singleton class dealing with google tag manager.
 */
public class GtmHelper {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public interface GtmHelperCallback {
        void onReady();
        void onRefresh();
    }

    public static ContainerHolder gContainerHolder = null;
    @SuppressLint("StaticFieldLeak")
    public static Container gCachedContainer = null;
    public static GtmHelperCallback gCallback;
    public static volatile boolean gIsGtmInitialized = false;
    public static volatile long gLastRefreshedGtmVersionId = 0L;

    /**
     * Set Log Level of GTM SDK.
     */
    @TargetApi(19)
    public static void disableLog() {
        try {
            Class<?> zzdiCls = Class.forName("com.google.android.gms.tagmanager.zzdi");
            Method method = zzdiCls.getMethod("setLogLevel", int.class);
            method.invoke(null, Log.ASSERT);
        } catch (ClassNotFoundException |NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            gDebug.e(e);
        }
    }

    /**
     * Get Gtm version id.
     */
    public static long getGtmVersionId() {
        long newVersionId = getLong("");
        return newVersionId;
    }

    /**
     * Get long value by key in Gtm.
     */
    public static long getLong(String key) {
        if (!isGtmReady()) {
            gDebug.w("Gtm is not ready. Key:" + key);
            return 0L;
        }

        Container container = gContainerHolder.getContainer();
        if (container != null) {
            gCachedContainer = container;
        }

        long value = gCachedContainer.getLong(key);
        return value;
    }

    /**
     * Get string value by key in Gtm.
     */
    public static String getString(String key) {
        if (!isGtmReady()) {
            gDebug.w("Gtm is not ready. Key:" + key);
            return null;
        }

        Container container = gContainerHolder.getContainer();
        if (container != null) {
            gCachedContainer = container;
        }

        String value = gCachedContainer.getString(key);
        return value != null ? value.trim() : null;
    }

    /**
     * Initialize Google Tag Manager.
     * When Gtm is ready, it will call GtmHelperCallback#onReady().
     * When Gtm has new version from cloud, it will call GtmHelperCallback#onRefresh().
     */
    public static void init(final Context context, final String containerId, final int defaultGtmRawFileResId, GtmHelperCallback gtmHelperCallback) {
        gCallback = gtmHelperCallback;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TagManager tagManager = TagManager.getInstance(context);
                    tagManager.setVerboseLoggingEnabled(false);
                    gDebug.d("initGoogleTagManager, containerId: " + containerId);
                    PendingResult<ContainerHolder> pending =
                            tagManager.loadContainerPreferNonDefault(containerId, defaultGtmRawFileResId);
                    // The onResult method will be called as soon as one of the following happens:
                    //     1. The container has been obtained from cached resource.
                    //     2. The container has been obtained from cloud.
                    //     3. The 2-seconds deadline passes.
                    pending.setResultCallback(new ResultCallback<ContainerHolder>() {
                        @Override
                        public void onResult(ContainerHolder containerHolder) {
                            gDebug.d("GTM container onResult");
                            if (!containerHolder.getStatus().isSuccess()) {
                                gDebug.e("Failure loading container");
                                // Sending GTM failed event
                                Map<String, String> params = new HashMap<>();
                                params.put("value1", "failure");
                                EasyTracker.getInstance().sendEvent("", params);
                                return;
                            }

                            // New GTM data may be available later than invoking this method. We need listen to it.
                            containerHolder.setContainerAvailableListener(new ContainerHolder.ContainerAvailableListener() {
                                @Override
                                public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
                                    gDebug.d("GTM container onContainerAvailable");
                                    if (containerHolder != null) {
                                        Container container = containerHolder.getContainer();
                                        if (container != null) {
                                            onGtmReadyIfNeeded(containerHolder, container);
                                            onGtmRefreshed();
                                        }
                                    }
                                }
                            });

                            // Container may be available right now.
                            Container container = containerHolder.getContainer();
                            if (container != null) {
                                // This will mark GTM is initialized
                                onGtmReadyIfNeeded(containerHolder, container);

                                // Also this will mark GTM is refreshed
                                onGtmRefreshed();
                            }
                        }
                    }, 2, TimeUnit.SECONDS);
                } catch (Exception e) {
                    gDebug.e(e);
                }
            }
        });
        t.start();
    }

    /**
     * Check if GTM is ready to use its data.
     */
    public static boolean isGtmReady() {
        return gContainerHolder != null && gCachedContainer != null;
    }

    public static synchronized void onGtmReadyIfNeeded(ContainerHolder containerHolder, Container container) {
        gDebug.d("==> onGtmReadyIfNeeded");
        if (gIsGtmInitialized) {
            return;
        }

        gContainerHolder = containerHolder;
        gCachedContainer = container;

        if (gCallback != null) {
            gCallback.onReady();
        }
        gIsGtmInitialized = true;
    }

    public static synchronized void onGtmRefreshed() {
        gDebug.d("==> onGtmRefreshed");
        long versionId = getGtmVersionId();
        // Ensure GtmHelperCallback.onRefresh() callback will not be triggered repeatedly for the same version id.
        if (gLastRefreshedGtmVersionId > 0 && gLastRefreshedGtmVersionId == versionId) {
            return;
        }
        gLastRefreshedGtmVersionId = versionId;

        if (gCallback != null) {
            gCallback.onRefresh();
        }
    }

    /**
     * Refresh Tag Manager container to get the latest container information from the cloud.
     */
    public static void refresh() {
        if (!isGtmReady()) {
            return;
        }
        gContainerHolder.refresh();
    }
}
