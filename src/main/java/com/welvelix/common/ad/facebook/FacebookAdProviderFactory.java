/*
 * Builds a Facebook-backed ad provider for one ad scene. It reads the ad unit id and an optional
 * size from the data provider of the shared AdConfigController, then picks a provider class by the
 * entity's ad type string. createAdProvider returns null when no ad unit id is set for the scene
 * and entity, or when the ad type matches none of the four handled values. initAdVendor does no
 * setup and reports success.
 */
package com.welvelix.common.ad.facebook;

import android.content.Context;
import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.BaseAdProviderFactory;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.config.AdSize;
import com.welvelix.common.ad.facebook.provider.FacebookBannerAdProvider;
import com.welvelix.common.ad.facebook.provider.FacebookInterstitialAdProvider;
import com.welvelix.common.ad.facebook.provider.FacebookNativeAdProvider;
import com.welvelix.common.ad.facebook.provider.FacebookRewardedVideoAdProvider;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.AdProvider;

public class FacebookAdProviderFactory extends BaseAdProviderFactory {

    public static final ThLog gDebug = ThLog.createCommonLogger("FacebookAdProviderFactory");

    public FacebookAdProviderFactory() {
        // The vendor name is handed to the base factory.
        super("Facebook");
    }

    @Override
    public AdProvider createAdProvider(Context context, String adScene, AdProviderEntity providerEntity) {
        AdConfigController adConfigController = AdConfigController.getInstance();
        // checkDataProvider is called before each read of mDataProvider, here and again before the
        // size lookup.
        adConfigController.checkDataProvider();
        String adUnitId = adConfigController.mDataProvider.getAdUnitId(adScene, providerEntity);
        // A null or empty id means the scene and entity have no Facebook unit, so the method
        // returns before looking up a size or building a provider.
        if (TextUtils.isEmpty(adUnitId)) {
            gDebug.e("Cannot get adUnitId by " + adScene + "_" + providerEntity.mRawProviderStr);
            return null;
        }
        gDebug.d("get adUnitId:" + adUnitId + " for " + adScene + "_" + providerEntity.mRawProviderStr);

        adConfigController.checkDataProvider();
        // adSize may be null, and only the Banner branch reads it.
        AdSize adSize = adConfigController.mDataProvider.getAdSize(adScene, providerEntity);

        AdProvider provider = null;
        // String switch cases match exactly and case-sensitively. A null mAdType makes the switch
        // throw NullPointerException, and an unmatched type leaves provider null.
        switch (providerEntity.mAdType) {
            case "Native":
                provider = new FacebookNativeAdProvider(context, providerEntity, adUnitId);
                break;
            case "Interstitial":
                provider = new FacebookInterstitialAdProvider(context, providerEntity, adUnitId);
                break;
            case "Banner":
                // With no configured size the banner is 50dp high. A configured size of 320 by 100
                // would give new AdSize(320, 100) instead.
                com.facebook.ads.AdSize fbAdSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
                if (adSize != null) {
                    fbAdSize = new com.facebook.ads.AdSize(adSize.mWidthInDp, adSize.mHeightInDp);
                }
                provider = new FacebookBannerAdProvider(context, providerEntity, adUnitId, fbAdSize);
                break;
            case "RewardedVideo":
                provider = new FacebookRewardedVideoAdProvider(context, providerEntity, adUnitId);
                break;
        }
        return provider;
    }

    @Override
    public boolean initAdVendor(Context context) {
        gDebug.d("Nothing to init for AdVendor: Facebook");
        // Always returns true, so callers treat the vendor as ready with no setup.
        return true;
    }
}
