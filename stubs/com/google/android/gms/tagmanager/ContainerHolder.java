// Stand-in for Google Tag Manager's ContainerHolder (the real SDK is not served here): holds the container read from the app's raw default container resource (a JSON object of key -> value).
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContainerHolder implements Result {
    private static final String TAG = "ContainerHolder";

    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    private final Context mContext;
    private final String mContainerId;
    private final int mRawResId;
    private volatile Container mContainer;
    private volatile String mContainerVersion;
    private volatile ContainerAvailableListener mListener;

    ContainerHolder(Context context, String containerId, int rawResId) {
        mContext = context;
        mContainerId = containerId;
        mRawResId = rawResId;
    }

    /**
     * Read the raw resource; on failure the holder keeps the container it had (none at first, and then its status is a failure).
     */
    synchronized boolean load() {
        try (InputStream in = mContext.getResources().openRawResource(mRawResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            String json = out.toString("UTF-8");
            mContainer = new Container(new JSONObject(json));
            // The version changes exactly when the container's content changes
            mContainerVersion = Integer.toHexString(json.hashCode());
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            Log.e(TAG, "Failed to load container " + mContainerId + " from raw resource " + mRawResId, e);
            return false;
        }
    }

    public Container getContainer() {
        return mContainer;
    }

    @Override
    public Status getStatus() {
        return mContainer != null ? Status.RESULT_SUCCESS : Status.RESULT_INTERNAL_ERROR;
    }

    public void setContainerAvailableListener(ContainerAvailableListener listener) {
        mListener = listener;
    }

    /**
     * Rereads the raw resource and posts to the listener after every successful read, even if
     * nothing changed; the real refresh asks the server for a newer container.
     */
    public void refresh() {
        if (!load()) {
            return;
        }
        final ContainerAvailableListener listener = mListener;
        final String containerVersion = mContainerVersion;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onContainerAvailable(this, containerVersion));
        }
    }
}
