/*
 * Holds an ad's width and height in density-independent pixels.
 */
package com.welvelix.common.ad.config;

public class AdSize {
    public int mWidthInDp;
    public int mHeightInDp;

    public AdSize(int widthInDp, int heightInDp) {
        mWidthInDp = widthInDp;
        mHeightInDp = heightInDp;
    }
}
