// Stand-in for Google Mobile Ads' PublisherInterstitialAd (the real SDK is not served here): load answers loaded, show answers opened and impression, then closed, all on the main looper.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private boolean mIsLoaded;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(PublisherAdRequest adRequest) {
        mHandler.post(() -> {
            mIsLoaded = true;
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    // A shown interstitial is used up, as in the real SDK
    public void show() {
        if (!mIsLoaded) {
            return;
        }
        mIsLoaded = false;
        mHandler.post(() -> {
            AdListener listener = mAdListener;
            if (listener != null) {
                listener.onAdOpened();
                listener.onAdImpression();
            }
        });
        // Here closed follows at once, where the real SDK waits until the user dismisses the
        // full-screen ad.
        mHandler.post(() -> {
            if (mAdListener != null) {
                mAdListener.onAdClosed();
            }
        });
    }
}
