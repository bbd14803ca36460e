// Stand-in for MoPub's MoPubInterstitial (the real SDK is not served here): load answers loaded, show answers shown, then dismissed, all on the main looper.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener mListener;
    private boolean mIsReady;

    public MoPubInterstitial(Context context, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        mHandler.post(() -> {
            // Load never fails here, so onInterstitialFailed is never called.
            mIsReady = true;
            if (mListener != null) {
                mListener.onInterstitialLoaded(this);
            }
        });
    }

    public boolean isReady() {
        return mIsReady;
    }

    public boolean show() {
        if (!mIsReady) {
            return false;
        }
        mIsReady = false;
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onInterstitialShown(this);
            }
        });
        // Here dismissed follows at once, where the real SDK waits until the user closes the
        // full-screen ad.
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onInterstitialDismissed(this);
            }
        });
        return true;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mIsReady = false;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
