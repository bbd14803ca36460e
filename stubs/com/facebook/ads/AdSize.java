// Stand-in for Facebook Audience Network's AdSize (the real SDK is not served here): takes a width and height in dp (-1 width: full width).
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);

    /**
     * Ignores both values, unlike the real AdSize, which keeps them.
     */
    public AdSize(int width, int height) {
    }
}
