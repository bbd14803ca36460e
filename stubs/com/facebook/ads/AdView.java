// Stand-in for Facebook Audience Network's AdView (the real SDK is not served here): a plain FrameLayout whose load answers loaded on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;

    /**
     * Placement id and size are ignored; the real AdView uses them to request and size its banner.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd() {
        mHandler.post(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoaded(this);
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mAdListener = null;
    }
}
