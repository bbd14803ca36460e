// Stand-in for MoPub's MoPubVideoNativeAdRenderer (the real SDK is not served here): holds the binder it is given.
package com.mopub.nativeads;

public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {
    private final MediaViewBinder mMediaViewBinder;

    public MoPubVideoNativeAdRenderer(MediaViewBinder mediaViewBinder) {
        mMediaViewBinder = mediaViewBinder;
    }
}
