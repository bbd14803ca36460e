// Stand-in for Facebook Audience Network's NativeAd (the real SDK is not served here): load answers loaded with itself as the Ad; no creative is served, so it has no texts.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private NativeAdListener mAdListener;

    /**
     * The placement id is ignored, unlike the real NativeAd.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Only onAdLoaded fires; onMediaDownloaded is never called here, whereas the real NativeAd
     * calls it once the ad's media is downloaded.
     */
    public void loadAd() {
        mHandler.post(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoaded(this);
            }
        });
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    // No view is ever registered with the stand-in
    public void unregisterView() {
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mAdListener = null;
    }
}
