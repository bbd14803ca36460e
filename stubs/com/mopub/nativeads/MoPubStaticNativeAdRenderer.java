// Stand-in for MoPub's MoPubStaticNativeAdRenderer (the real SDK is not served here): holds the binder it is given.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    private final ViewBinder mViewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }
}
