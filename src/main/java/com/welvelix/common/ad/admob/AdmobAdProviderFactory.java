/*
 * Creates Google Mobile Ads providers for each ad type and initializes that SDK. createAdProvider
 * gets the unit id and size from AdConfigController's data provider, keyed by the presenter string
 * and the provider entity. It returns null when no unit id is configured and otherwise switches on
 * mAdType. In test-ad mode it replaces the unit id with Google's sample ids. initAdVendor reads
 * the "Admob" init info, URL-decodes it and parses it as JSON. Only when an appId is present does
 * it initialize MobileAds, set the app volume and return true.
 */
package com.welvelix.common.ad.admob;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.BaseAdProviderFactory;
import com.welvelix.common.ad.admob.provider.AdmobBannerAdProvider;
import com.welvelix.common.ad.admob.provider.AdmobInterstitialAdProvider;
import com.welvelix.common.ad.admob.provider.AdmobNativeAdProvider;
import com.welvelix.common.ad.admob.provider.AdmobNativeBannerAdProvider;
import com.welvelix.common.ad.admob.provider.AdmobRewardedVideoAdProvider;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.config.AdConfigHost;
import com.welvelix.common.ad.config.AdSize;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.AdProvider;
import com.welvelix.common.ad.provider.BaseAdProvider;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AdmobAdProviderFactory extends BaseAdProviderFactory {
    public static final ThLog gDebug = ThLog.createCommonLogger("AdmobAdProviderFactory");

    public AdmobAdProviderFactory() {
        // The vendor name passed to the base class, matching the key used in initAdVendor.
        super("Admob");
    }

    @Override
    public AdProvider createAdProvider(Context context, String adPresenterStr, AdProviderEntity adProviderEntity) {
        AdConfigController configController = AdConfigController.getInstance();
        // checkDataProvider is called before each mDataProvider access.
        configController.checkDataProvider();
        String adUnitId = configController.mDataProvider.getAdUnitId(adPresenterStr, adProviderEntity);
        // This check runs before any test-mode override, so even in test mode a configured unit id
        // is needed to get a provider.
        if (TextUtils.isEmpty(adUnitId)) {
            gDebug.e("Cannot get adUnitId by " + adPresenterStr + "_" + adProviderEntity.mRawProviderStr);
            return null;
        }

        gDebug.d("get adUnitId:" + adUnitId + " for " + adPresenterStr + "_" + adProviderEntity.mRawProviderStr);

        configController.checkDataProvider();
        // The size may be null; only the Banner and NativeBanner branches use it.
        AdSize adSize = configController.mDataProvider.getAdSize(adPresenterStr, adProviderEntity);

        BaseAdProvider adProvider = null;
        final String adType = adProviderEntity.mAdType;
        // Type strings are matched exactly and case-sensitively; any other value reaches the
        // default branch.
        switch (adType) {
            case "Banner": {
                // Test mode swaps in the sample unit id, and it uses 320x50 only when no size was
                // configured.
                if (AdConfigHost.doesUseTestAds(context)) {
                    // use google provided test ad id: ca-app-pub-3940256099942544/6300978111
                    adUnitId = "ca-app-pub-3940256099942544/6300978111";
                    if (adSize == null) {
                        adSize = new AdSize(320, 50);
                    }
                    gDebug.d("User test ad unit id: " + adUnitId + ", adPresenterStr: " + adPresenterStr);
                }

                if (TextUtils.isEmpty(adUnitId)) {
                    gDebug.e("adUnitId is empty");
                } else if (adSize == null) {
                    gDebug.e("adSize is null");
                } else {
                    // Converts the configured size, in dp, into the SDK's own AdSize type.
                    final com.google.android.gms.ads.AdSize admobAdSize = new com.google.android.gms.ads.AdSize(adSize.mWidthInDp, adSize.mHeightInDp);
                    adProvider = new AdmobBannerAdProvider(context, adProviderEntity, adUnitId, admobAdSize);
                }

                break;
            }

            // Unlike the other types, this branch has no test-mode override, so the configured
            // unit id is used even in test mode.
            case "NativeBanner": {
                if (TextUtils.isEmpty(adUnitId)) {
                    gDebug.e("adUnitId is empty");
                } else if (adSize == null) {
                    gDebug.e("adSize is null");
                } else {
                    final com.google.android.gms.ads.AdSize admobAdSize = new com.google.android.gms.ads.AdSize(adSize.mWidthInDp, adSize.mHeightInDp);
                    adProvider = new AdmobNativeBannerAdProvider(context, adProviderEntity, adUnitId, admobAdSize);
                }
                break;
            }

            case "Native": {
                if (AdConfigHost.doesUseTestAds(context)) {
                    // use google provided test ad id
                    final String unitId1 = "ca-app-pub-3940256099942544/2247696110";
                    final String unitId2 = "ca-app-pub-3940256099942544/1044960115";
                    // Picks one of the two sample ids at random on each call.
                    adUnitId = new Random().nextBoolean() ? unitId1 : unitId2;
                    gDebug.d("User test ad unit id: " + adUnitId + ", adPresenterStr: " + adPresenterStr);
                }

                if (TextUtils.isEmpty(adUnitId)) {
                    gDebug.e("adUnitId is empty");
                } else {
                    adProvider = new AdmobNativeAdProvider(context, adProviderEntity, adUnitId);
                }

                break;
            }

            case "RewardedVideo": {
                if (AdConfigHost.doesUseTestAds(context)) {
                    // use google provided test ad id
                    adUnitId = "ca-app-pub-3940256099942544/5224354917";
                    gDebug.d("User test ad unit id: " + adUnitId + ", adPresenterStr: " + adPresenterStr);
                }

                // Built without a size check, since a rewarded video takes no size.
                adProvider = new AdmobRewardedVideoAdProvider(context, adProviderEntity, adUnitId);
                break;
            }

            case "Interstitial": {
                if (AdConfigHost.doesUseTestAds(context)) {
                    // use google provided test ad id
                    final String unitId1 = "ca-app-pub-3940256099942544/1033173712";
                    final String unitId2 = "ca-app-pub-3940256099942544/8691691433";
                    adUnitId = new Random().nextBoolean() ? unitId1 : unitId2;
                    gDebug.d("User test ad unit id: " + adUnitId + ", adPresenterStr: " + adPresenterStr);
                }

                adProvider = new AdmobInterstitialAdProvider(context, adProviderEntity, adUnitId);
                break;
            }

            // An unknown type returns null, as a failed check in any branch does.
            default: {
                break;
            }
        }

        return adProvider;
    }

    @Override
    public boolean initAdVendor(Context context) {
        AdConfigController configController = AdConfigController.getInstance();
        configController.checkDataProvider();
        final String adInitInfo = configController.mDataProvider.getAdInitInfo("Admob");
        if (TextUtils.isEmpty(adInitInfo)) {
            gDebug.e("AdInitInfo is null, fail to init ad vendor. Vendor Name: Admob");
        } else {
            gDebug.d("AdInitInfo: " + adInitInfo);

            // Uri.decode undoes percent-encoding, for example turning "%7B" into "{".
            final String decodedAdInitInfo = Uri.decode(adInitInfo);
            if (TextUtils.isEmpty(decodedAdInitInfo)) {
                gDebug.e("Fail to decode adInitInfo, Vendor Name: Admob, adInitInfo: " + adInitInfo);
            } else {
                gDebug.d("Decoded adInitInfo: " + decodedAdInitInfo);

                try {
                    JSONObject adInitInfoJsonObj = new JSONObject(decodedAdInitInfo);
                    // JSON without appId falls through to the "not well formatted" log and returns
                    // false.
                    if (adInitInfoJsonObj.has("appId")) {
                        final String appId = adInitInfoJsonObj.getString("appId");
                        MobileAds.initialize(context, appId);

                        // 设置广告音量
                        float adVolume = 1.0f;

                        // The volume is clamped to 0..1: 1.5 becomes 1.0, -0.2 becomes 0.0, and an
                        // absent key leaves 1.0.
                        if (adInitInfoJsonObj.has("adVolume")) {
                            adVolume = (float) adInitInfoJsonObj.getDouble("adVolume");
                            adVolume = Math.max(0.0f, adVolume);
                            adVolume = Math.min(1.0f, adVolume);
                        }

                        gDebug.i("Set ad volume to " + adVolume);
                        MobileAds.setAppVolume(adVolume);
                        return true;

                    }
                } catch (JSONException e) {
                    // A non-numeric adVolume also lands here, after initialize has already run.
                    gDebug.w("AdInitInfo is not json format. Vendor Name: Admob", e);
                    return false;
                }

                gDebug.e("AdInitInfo is not well formatted, fail to init ad vendor. Vendor Name: Admob");
            }
        }

        // Every path other than a successful initialization returns false.
        return false;
    }
}
