// Stand-in for MoPub's NativeAd (the real SDK is not served here): the ad MoPubNative hands out, holding the event listener it is given.
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {
    private MoPubNativeEventListener mMoPubNativeEventListener;

    NativeAd() {
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        mMoPubNativeEventListener = listener;
    }

    public void destroy() {
        mMoPubNativeEventListener = null;
    }

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }
}
