// Stand-in for Google Mobile Ads' AdLoader (the real SDK is not served here): a load hands a new UnifiedNativeAd to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mUnifiedNativeAdLoadedListener;

    private AdLoader(Builder builder) {
        mUnifiedNativeAdLoadedListener = builder.mUnifiedNativeAdLoadedListener;
    }

    public void loadAd(PublisherAdRequest adRequest) {
        // Every load hands over a fresh empty ad here and never fails, while the real loader
        // fetches an ad and can fail.
        mHandler.post(() -> {
            if (mUnifiedNativeAdLoadedListener != null) {
                mUnifiedNativeAdLoadedListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
            }
        });
    }

    public static final class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mUnifiedNativeAdLoadedListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            mUnifiedNativeAdLoadedListener = listener;
            return this;
        }

        /**
         * The listener is dropped here, so none of its callbacks fire; the real builder keeps it.
         */
        public Builder withAdListener(AdListener adListener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions nativeAdOptions) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
