// Stand-in for Google Mobile Ads' AdSize (the real SDK is not served here): takes a width and height in dp.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Width and height are dropped here; the real AdSize keeps them.
     */
    public AdSize(int width, int height) {
    }
}
