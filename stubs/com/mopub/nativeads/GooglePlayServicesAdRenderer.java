// Stand-in for MoPub's GooglePlayServicesAdRenderer (the real SDK is not served here): holds the binder it is given.
package com.mopub.nativeads;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer {
    private final MediaViewBinder mMediaViewBinder;

    public GooglePlayServicesAdRenderer(MediaViewBinder mediaViewBinder) {
        mMediaViewBinder = mediaViewBinder;
    }
}
