// Stand-in for MoPub's MoPubVideoNativeAdRenderer (the real SDK is not served here): takes a binder; MoPubNative only registers it.
package com.mopub.nativeads;

public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {
    /**
     * The binder is ignored here, where MoPub's renderer builds the ad's views from it.
     */
    public MoPubVideoNativeAdRenderer(MediaViewBinder mediaViewBinder) {
    }
}
