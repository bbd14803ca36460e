/*
 * Connects the MoPub SDK to the shared ad framework under the vendor name "Mopub". initAdVendor
 * reads this vendor's init info from the AdConfigController data provider, URL-decodes it and
 * parses it as JSON. It then starts MoPub.initializeSdk with the ad unit id found there.
 * createAdProvider looks up the ad unit id for a presenter and provider entity, then builds the
 * banner, native or interstitial provider that matches the entity's ad type.
 */
package com.welvelix.common.ad.mopub;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.BaseAdProviderFactory;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.config.AdSize;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.mopub.provider.MopubBannerAdProvider;
import com.welvelix.common.ad.mopub.provider.MopubInterstitialAdProvider;
import com.welvelix.common.ad.mopub.provider.MopubNativeAdProvider;
import com.welvelix.common.ad.provider.AdProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class MopubAdProviderFactory extends BaseAdProviderFactory {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public MopubAdProviderFactory() {
        super("Mopub");
    }

    @Override
    public boolean initAdVendor(Context context) {
        AdConfigController adConfigController = AdConfigController.getInstance();
        // checkDataProvider is called before each read of mDataProvider, here and in
        // createAdProvider.
        adConfigController.checkDataProvider();
        String adInitInfo = adConfigController.mDataProvider.getAdInitInfo("Mopub");
        if (TextUtils.isEmpty(adInitInfo)) {
            gDebug.w("AdInitInfo is null. Do not initAdVendor");
            return false;
        }

        gDebug.d("AdInitInfo: " + adInitInfo);
        // Uri.decode undoes percent-encoding, for example "%7B" becomes "{", so the stored info
        // may be a URL-encoded JSON object.
        String decodedAdInitInfo = Uri.decode(adInitInfo);
        if (TextUtils.isEmpty(decodedAdInitInfo)) {
            gDebug.e("Fail to decode adInitInfo, Vendor Name: Mopub, adInitInfo: " + adInitInfo);
            return false;
        }

        gDebug.d("Decoded adInitInfo: " + decodedAdInitInfo);
        try {
            JSONObject jsonObject = new JSONObject(decodedAdInitInfo);
            // Without the expected key the SDK is not initialized and false is returned.
            if (!jsonObject.has("")) {
                gDebug.e("No AdUnitId in AdInitInfo, fail to init ad vendor. Vendor Name: Mopub");
                return false;
            }

            String sdkAdId = jsonObject.getString("");

            MoPubLog.LogLevel logLevel;
            // MoPub logs at DEBUG only when ThLog's level is VERBOSE or lower; any higher level
            // sets it to NONE.
            if (ThLog.gLogLevel > Log.VERBOSE) {
                logLevel = MoPubLog.LogLevel.NONE;
            } else {
                logLevel = MoPubLog.LogLevel.DEBUG;
            }

            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(sdkAdId).withLogLevel(logLevel).build();

            SdkInitializationListener sdkInitializationListener = new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    gDebug.d("==> onInitializationFinished");
                }
            };

            // true is returned right after this call; the listener only logs when initialization
            // finishes.
            MoPub.initializeSdk(context, sdkConfiguration, sdkInitializationListener);
            return true;
        } catch (JSONException e) {
            // Malformed JSON is logged and falls through to the final return false.
            gDebug.w("AdInitInfo is not json format. Vendor Name: Mopub", e);
        }

        return false;
    }

    @Override
    public AdProvider createAdProvider(Context context, String adPresenterStr, AdProviderEntity providerEntity) {
        AdConfigController adConfigController = AdConfigController.getInstance();
        adConfigController.checkDataProvider();
        // The unit id is keyed by both presenter string and provider entity, so each placement can
        // map to its own unit.
        String adUnitId = adConfigController.mDataProvider.getAdUnitId(adPresenterStr, providerEntity);
        if (TextUtils.isEmpty(adUnitId)) {
            gDebug.e("Can not get adUnitId by " + adPresenterStr + "_" + providerEntity.mRawProviderStr);
            return null;
        }

        gDebug.d("get adUnitId: " + adUnitId + " for " + adPresenterStr + "_" + providerEntity.mRawProviderStr);

        AdProvider resultAdProvider = null;
        // The String switch compares with equals. Any type other than "Banner", "Native" or
        // "Interstitial" leaves the result null.
        switch (providerEntity.mAdType) {
            case "Banner": {
                adConfigController.checkDataProvider();
                // Only banners take an AdSize. When it is null, the banner provider hands out the
                // bare MoPubView with no sized container.
                AdSize adSize = adConfigController.mDataProvider.getAdSize(adPresenterStr, providerEntity);
                resultAdProvider = new MopubBannerAdProvider(context, providerEntity, adUnitId, adSize);
                break;
            }

            case "Native":
                resultAdProvider = new MopubNativeAdProvider(context, providerEntity, adUnitId);
                break;

            case "Interstitial": {
                resultAdProvider = new MopubInterstitialAdProvider(context, providerEntity, adUnitId);
                break;
            }
        }

        return resultAdProvider;
    }
}
