// Stand-in for Facebook Audience Network's AdSize (the real SDK is not served here): holds the width and height in dp it is given (-1 width: full width).
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
