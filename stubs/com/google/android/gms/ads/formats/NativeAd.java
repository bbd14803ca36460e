// Stand-in for Google Mobile Ads' NativeAd (the real SDK is not served here): only the Image type the app reads.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
