// Stand-in for Google Mobile Ads' VideoOptions (the real SDK is not served here): takes a start-muted choice.
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions(Builder builder) {
    }

    public static final class Builder {
        /**
         * The choice is dropped; the real builder keeps it.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(this);
        }
    }
}
