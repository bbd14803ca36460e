/*
 * Loads a UnifiedNativeAd and maps it into the NativeAdData used by the inherited native provider.
 * fetchAd builds an AdLoader that requests multiple images and applies the muted-start video
 * option. The loader relays listener callbacks to the native event reporter and stores the ad when
 * it arrives. getNativeAdData reads headline, body, icon and call-to-action from the stored ad,
 * and as a side effect records the first image URL and whether the cover image should be
 * preloaded. getCoverImageUrl and needPreloadCoverImage return those two values, so they reflect
 * an ad only after getNativeAdData has run on it.
 */
package com.welvelix.common.ad.admob.provider;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.NativeAdProvider;
import com.welvelix.common.ad.provider.model.NativeAdData;

import java.util.List;

public class AdmobNativeAdProvider extends NativeAdProvider {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    public String mAdUnitId;
    public AdListener mAdListener;

    public UnifiedNativeAd mNativeAd;
    /**
     * Set by getNativeAdData from the first image; it keeps its previous value when the ad has no
     * images.
     */
    public String mCoverImageUrl;
    /**
     * False until getNativeAdData runs; after that it is true only when the ad has no video
     * content.
     */
    public boolean mPreloadCoverImageBySuper;

    public AdmobNativeAdProvider(Context context, AdProviderEntity adProviderEntity, String adUnitId) {
        super(context, adProviderEntity);
        mAdUnitId = adUnitId;
    }

    @Override
    public void destroy(Context context) {
        if (mNativeAd != null) {
            mNativeAd.destroy();
        }
        mNativeAd = null;
        mAdListener = null;
        // The ad is destroyed and dropped before the superclass cleanup, so getNativeAdData
        // returns null afterwards.
        super.destroy(context);
    }

    @Override
    public void fetchAd() {
        // Kept in a field so destroy can clear it; a new listener is built on each fetch.
        mAdListener = new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                gDebug.v("==> onAdFailedToLoad: " + errorCode + ", " + mAdProviderEntity);
                mNativeAdEventReporter.onAdFailedToLoad("Error code: " + errorCode);
            }

            @Override
            public void onAdImpression() {
                gDebug.v("==> onAdImpression, " + mAdProviderEntity);
                mNativeAdEventReporter.onAdImpression();
            }

            @Override
            public void onAdClicked() {
                gDebug.v("==> onAdClicked, " + mAdProviderEntity);
                mNativeAdEventReporter.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                // Called when an ad opens an overlay that covers the screen.
                gDebug.v("==> onAdOpened, " + mAdProviderEntity);
            }
        };

        gDebug.d("VideoStartMuted: " + mVideoStartMuted);
        AdLoader adLoader = new AdLoader.Builder(mAppContext, mAdUnitId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        gDebug.d("==> onUnifiedNativeAdLoaded");
                        // The ad is stored before onAdLoaded is reported, so code reacting to that
                        // event can already read it through getNativeAdData.
                        mNativeAd = unifiedNativeAd;
                        mNativeAdEventReporter.onAdLoaded();
                    }
                })
                .withAdListener(mAdListener)
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setRequestMultipleImages(true)
                        .setVideoOptions(new VideoOptions.Builder().setStartMuted(mVideoStartMuted).build())
                        .build())
                .build();
        adLoader.loadAd(new PublisherAdRequest.Builder().build());
        mNativeAdEventReporter.onAdLoading();
    }

    @Override
    public NativeAdData getNativeAdData() {
        // Null until an ad has loaded, and again after destroy.
        if (mNativeAd == null) {
            return null;
        }

        NativeAdData rtn = new NativeAdData();

        rtn.title = mNativeAd.getHeadline(); // 标题
        rtn.shortDesc = mNativeAd.getBody(); // Description

        // Image object
        List<NativeAd.Image> images = mNativeAd.getImages();
        // For example, with two images the cover URL becomes the first image's URI string; with
        // none, mCoverImageUrl is left unchanged.
        if (images != null && images.size() > 0) {
            mCoverImageUrl = images.get(0).getUri().toString();
        }

        // Video
        VideoController videoController = mNativeAd.getVideoController();
        // A video ad sets the preload flag to false and an ad without video sets it to true;
        // needPreloadCoverImage returns this value.
        if (videoController.hasVideoContent()) {
            mPreloadCoverImageBySuper = false;
        } else {
            mPreloadCoverImageBySuper = true;
        }

        // Icon object
        NativeAd.Image iconObject = mNativeAd.getIcon();
        // The icon is optional; when the ad has none, rtn.iconUrl keeps its default.
        if (iconObject != null) {
            rtn.iconUrl = iconObject.getUri().toString();
        }

        // Call to Action string
        rtn.callToActionText = mNativeAd.getCallToAction();

        return rtn;
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    @Override
    public boolean needPreloadCoverImage() {
        return mPreloadCoverImageBySuper;
    }
}
