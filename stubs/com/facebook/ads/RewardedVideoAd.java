// Stand-in for Facebook Audience Network's RewardedVideoAd (the real SDK is not served here): load answers loaded, show answers impression and completed, then closed, all on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mAdListener;
    private boolean mIsLoaded;

    public RewardedVideoAd(Context context, String placementId) {
    }

    public void setAdListener(RewardedVideoAdListener adListener) {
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
        mIsLoaded = false;
        mHandler.post(() -> {
            RewardedVideoAdListener listener = mAdListener;
            if (listener != null) {
                listener.onLoggingImpression(this);
                // Sent on every show with no video played; the real SDK sends it only when the
                // video is watched to the end.
                listener.onRewardedVideoCompleted();
            }
        });
        mHandler.post(() -> {
            if (mAdListener != null) {
                mAdListener.onRewardedVideoClosed();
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
