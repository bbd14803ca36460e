// Stand-in for MoPub's RequestParameters (the real SDK is not served here): takes the desired assets.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    private RequestParameters(Builder builder) {
    }

    public enum NativeAdAsset {
        TITLE,
        TEXT,
        ICON_IMAGE,
        MAIN_IMAGE,
        CALL_TO_ACTION_TEXT
    }

    public static final class Builder {
        /**
         * The assets are dropped, where MoPub's builder sends them with the request.
         */
        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
