// Stand-in for Facebook Audience Network's InterstitialAd (the real SDK is not served here): load answers loaded, show answers displayed and impression, then dismissed, all on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener mAdListener;
    private boolean mIsLoaded;

    /**
     * The placement id is ignored, unlike the real SDK, which requests an ad for it.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd() {
        mHandler.post(() -> {
            mIsLoaded = true;
            if (mAdListener != null) {
                mAdListener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return mIsLoaded;
    }

    public boolean show() {
        if (!mIsLoaded) {
            return false;
        }
        // Nothing is drawn: only the callbacks run, whereas the real InterstitialAd opens a
        // full-screen ad.
        mIsLoaded = false;
        mHandler.post(() -> {
            InterstitialAdListener listener = mAdListener;
            if (listener != null) {
                listener.onInterstitialDisplayed(this);
                listener.onLoggingImpression(this);
            }
        });
        mHandler.post(() -> {
            if (mAdListener != null) {
                mAdListener.onInterstitialDismissed(this);
            }
        });
        return true;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mAdListener = null;
        mIsLoaded = false;
    }
}
