/*
 * Wraps a Facebook NativeAd as a native provider. fetchAd creates a NativeAd for the placement,
 * attaches a listener that reports to mNativeAdEventReporter, and starts the load. getNativeAdData
 * then copies the advertiser name, body text, call to action and AdChoices link into a
 * NativeAdData for the host to render. The provider supplies no cover image URL and asks for no
 * image preload. destroy unregisters the view if an ad was loaded, releases the ad, and then runs
 * the superclass destroy.
 */
package com.welvelix.common.ad.facebook.provider;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.R;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.NativeAdProvider;
import com.welvelix.common.ad.provider.model.NativeAdData;

public class FacebookNativeAdProvider extends NativeAdProvider {

    public static final ThLog gDebug = ThLog.createCommonLogger("FacebookNativeAdProvider");

    public NativeAd mNativeAd;
    public NativeAdListener mAdListener;

    public String mPlacementId;

    public FacebookNativeAdProvider(Context context, AdProviderEntity providerEntity, String placementId) {
        super(context, providerEntity);
        mPlacementId = placementId;
    }

    @Override
    public void fetchAd() {
        // Each call replaces mNativeAd with a new ad object.
        mNativeAd = new NativeAd(mAppContext, mPlacementId);
        mAdListener = new NativeAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                gDebug.e("==> onError, " + adError.getErrorMessage());

                mNativeAdEventReporter.onAdFailedToLoad(adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // A load counts only when the callback's ad is the current mNativeAd. A callback
                // from a replaced ad, or one arriving after destroy has nulled the field, is
                // reported as a failure.
                if (mNativeAd != null && mNativeAd == ad) {
                    gDebug.d("==> onAdLoaded");
                    mNativeAdEventReporter.onAdLoaded();
                } else {
                    mNativeAdEventReporter.onAdFailedToLoad("AD is null after ad loaded");
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                gDebug.v("==> onAdClicked");
                mNativeAdEventReporter.onAdClicked();

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                gDebug.v("==> onLoggingImpression");

                mNativeAdEventReporter.onAdImpression();
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
                // Media download is only logged and is not passed to the reporter.
                gDebug.e("==> onMediaDownloaded");
            }
        };

        mNativeAd.setAdListener(mAdListener);
        mNativeAd.loadAd();

        // Reported right after the request is started.
        mNativeAdEventReporter.onAdLoading();
    }

    @Override
    public String getAdUnitId() {
        return mPlacementId;
    }

    @Override
    public NativeAdData getNativeAdData() {
        // Returns null before fetchAd or after destroy.
        if (mNativeAd == null) {
            return null;
        }

        NativeAdData nativeAdData = new NativeAdData();
        // The advertiser name serves as the title.
        nativeAdData.title = mNativeAd.getAdvertiserName();
        nativeAdData.shortDesc = mNativeAd.getAdBodyText();
        nativeAdData.callToActionText = mNativeAd.getAdCallToAction();
        // The AdChoices icon is a local drawable, and only the link comes from the SDK.
        nativeAdData.adChoiceIconResId = R.drawable.ic_adchoice;
        nativeAdData.adChoiceLinkUrl = mNativeAd.getAdChoicesLinkUrl();
        // When the SDK gives a null or empty AdChoices link, a fixed Facebook AdChoices page is
        // used instead.
        if (TextUtils.isEmpty(nativeAdData.adChoiceLinkUrl)) {
            nativeAdData.adChoiceLinkUrl = "https://m.facebook.com/ads/ad_choices";
        }

        return nativeAdData;
    }

    @Override
    public String getCoverImageUrl() {
        // Returns null, which goes with needPreloadCoverImage returning false.
        return null;
    }

    @Override
    public boolean needPreloadCoverImage() {
        return false;
    }

    @Override
    public void destroy(Context context) {
        // unregisterView is called only when the inherited mIsLoaded flag shows an ad was loaded.
        if(mIsLoaded) {
            if (mNativeAd != null) {
                mNativeAd.unregisterView();
            }
        } else {
            gDebug.d("Not fetched, cancel unregisterViewForInteraction");
        }
        if (mNativeAd != null) {
            mNativeAd.setAdListener(null);
            mNativeAd.destroy();
        }
        mNativeAd = null;
        mAdListener = null;

        // The superclass destroy runs last, after the SDK objects are released.
        super.destroy(context);
    }
}
