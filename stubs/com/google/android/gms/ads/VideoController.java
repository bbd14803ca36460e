// Stand-in for Google Mobile Ads' VideoController (the real SDK is not served here): the stand-in native ads carry no video.
package com.google.android.gms.ads;

public final class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
