// Stand-in for Google Mobile Ads' PublisherAdView (the real SDK is not served here): a plain FrameLayout whose load answers loaded on the main looper.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public final class PublisherAdView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(PublisherAdRequest adRequest) {
        // Always answers loaded and shows nothing, where the real view fetches and shows an ad or
        // reports a failure.
        mHandler.post(() -> {
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mAdListener = null;
    }
}
