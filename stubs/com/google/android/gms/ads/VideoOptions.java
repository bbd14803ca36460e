// Stand-in for Google Mobile Ads' VideoOptions (the real SDK is not served here): holds the start-muted choice it is given.
package com.google.android.gms.ads;

public final class VideoOptions {
    private final boolean mStartMuted;

    private VideoOptions(Builder builder) {
        mStartMuted = builder.mStartMuted;
    }

    public static final class Builder {
        private boolean mStartMuted;

        public Builder setStartMuted(boolean startMuted) {
            mStartMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(this);
        }
    }
}
