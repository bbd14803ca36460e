// Stand-in for MoPub's MoPubNative (the real SDK is not served here): a request hands a new NativeAd to the listener on the main looper.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPubNative {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MoPubNativeNetworkListener mListener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        mListener = listener;
    }

    /**
     * The renderer is dropped, so nothing ever renders an ad here.
     */
    public void registerAdRenderer(MoPubAdRenderer adRenderer) {
    }

    /**
     * The parameters are ignored and every request succeeds with no network work, where MoPub's
     * can end in onNativeFail.
     */
    public void makeRequest(RequestParameters requestParameters) {
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onNativeLoad(new NativeAd());
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }
}
