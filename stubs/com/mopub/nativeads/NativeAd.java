// Stand-in for MoPub's NativeAd (the real SDK is not served here): the ad MoPubNative hands out; it fires no events, so it keeps no event listener.
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {
    NativeAd() {
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
    }

    /**
     * Nothing is released here, where MoPub's NativeAd tears down the ad it holds.
     */
    public void destroy() {
    }

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }
}
