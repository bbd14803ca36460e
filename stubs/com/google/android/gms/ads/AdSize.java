// Stand-in for Google Mobile Ads' AdSize (the real SDK is not served here): holds the width and height in dp it is given.
package com.google.android.gms.ads;

public final class AdSize {
    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
