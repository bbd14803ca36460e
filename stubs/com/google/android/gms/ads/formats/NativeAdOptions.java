// Stand-in for Google Mobile Ads' NativeAdOptions (the real SDK is not served here): holds the options it is given.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    private final boolean mRequestMultipleImages;
    private final VideoOptions mVideoOptions;

    private NativeAdOptions(Builder builder) {
        mRequestMultipleImages = builder.mRequestMultipleImages;
        mVideoOptions = builder.mVideoOptions;
    }

    public static final class Builder {
        private boolean mRequestMultipleImages;
        private VideoOptions mVideoOptions;

        public Builder setRequestMultipleImages(boolean requestMultipleImages) {
            mRequestMultipleImages = requestMultipleImages;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            mVideoOptions = videoOptions;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
