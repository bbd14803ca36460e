// Stand-in for Google Tag Manager's TagManager (the real SDK is not served here): loads a container from the app's raw default container resource.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

public class TagManager {
    private static final String TAG = "TagManager";
    private static TagManager gInstance;

    private final Context mContext;
    private volatile boolean mVerboseLoggingEnabled;

    private TagManager(Context context) {
        mContext = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (gInstance == null) {
            gInstance = new TagManager(context.getApplicationContext());
        }
        return gInstance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        mVerboseLoggingEnabled = enabled;
    }

    /**
     * The container is read from the raw resource right away, so the result is ready before the
     * callback's deadline; the callback gets it posted on the main looper.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        // Only the default resource is read here; the real call prefers a saved or freshly fetched
        // container and falls back to this one.
        final ContainerHolder containerHolder = new ContainerHolder(mContext, containerId, defaultContainerResourceId);
        boolean loaded = containerHolder.load();
        if (mVerboseLoggingEnabled) {
            Log.v(TAG, "loadContainerPreferNonDefault, containerId: " + containerId + ", loaded: " + loaded);
        }
        return new PendingResult<ContainerHolder>() {
            @Override
            public void setResultCallback(final ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(containerHolder));
            }
        };
    }
}
