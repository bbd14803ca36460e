// Stand-in for Google Mobile Ads' RewardedVideoAd (the real SDK is not served here): load answers loaded, show plays through to the reward, then closed, all on the main looper.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mIsLoaded;

    public RewardedVideoAd(Context context) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        mHandler.post(() -> {
            // Load never fails here, so onRewardedVideoAdFailedToLoad never fires.
            mIsLoaded = true;
            if (mListener != null) {
                mListener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    // No reward type or amount is served here, so onRewarded gets null
    public void show() {
        if (!mIsLoaded) {
            return;
        }
        mIsLoaded = false;
        mHandler.post(() -> {
            RewardedVideoAdListener listener = mListener;
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(null);
            }
        });
        // Here closed follows at once, where the real SDK waits until the user closes the video.
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onRewardedVideoAdClosed();
            }
        });
    }

    public void destroy(Context context) {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mIsLoaded = false;
    }
}
