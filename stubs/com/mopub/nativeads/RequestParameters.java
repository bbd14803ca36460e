// Stand-in for MoPub's RequestParameters (the real SDK is not served here): holds the desired assets it is given.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    private final EnumSet<NativeAdAsset> mDesiredAssets;

    private RequestParameters(Builder builder) {
        mDesiredAssets = builder.mDesiredAssets;
    }

    public enum NativeAdAsset {
        TITLE,
        TEXT,
        ICON_IMAGE,
        MAIN_IMAGE,
        CALL_TO_ACTION_TEXT
    }

    public static final class Builder {
        private EnumSet<NativeAdAsset> mDesiredAssets;

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            mDesiredAssets = desiredAssets;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
