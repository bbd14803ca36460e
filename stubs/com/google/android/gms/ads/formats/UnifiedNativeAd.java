// Stand-in for Google Mobile Ads' UnifiedNativeAd (the real SDK is not served here): no creative is served, so it has no texts, images or video.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

public class UnifiedNativeAd {
    private final VideoController mVideoController = new VideoController();

    public String getHeadline() {
        return null;
    }

    public String getBody() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public List<NativeAd.Image> getImages() {
        return Collections.emptyList();
    }

    public VideoController getVideoController() {
        return mVideoController;
    }

    /**
     * Nothing is released here, unlike the real ad, which frees its resources.
     */
    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
