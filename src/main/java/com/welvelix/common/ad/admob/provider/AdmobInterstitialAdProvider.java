/*
 * Drives a PublisherInterstitialAd through load, show and teardown for the inherited interstitial
 * provider contract. loadAd creates a new ad object for the stored ad unit, wires a listener that
 * relays SDK callbacks to the event reporter, and issues the request. showAd displays the ad only
 * once the SDK reports it loaded, and isAdLoaded exposes the same check. destroy detaches the
 * listener and drops the ad object, so later isAdLoaded and showAd calls see null. A loaded ad is
 * treated as cacheable for one hour by default.
 */
package com.welvelix.common.ad.admob.provider;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.InterstitialAdProvider;

public class AdmobInterstitialAdProvider extends InterstitialAdProvider {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    public String mAdUnitId;
    /**
     * Null before the first loadAd and after destroy; each loadAd replaces it with a new instance.
     */
    public PublisherInterstitialAd mPublisherInterstitialAd;
    public AdListener mAdListener;

    public AdmobInterstitialAdProvider(Context context, AdProviderEntity entity, String adUnitId) {
        super(context, entity);
        mAdUnitId = adUnitId;
    }

    @Override
    public void destroy(Context context) {
        if (mPublisherInterstitialAd != null) {
            mPublisherInterstitialAd.setAdListener(null);
            // After this, isAdLoaded returns false and showAd only logs until loadAd runs again.
            mPublisherInterstitialAd = null;
        }

        mAdListener = null;
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public boolean isAdLoaded() {
        return mPublisherInterstitialAd != null && mPublisherInterstitialAd.isLoaded();
    }

    @Override
    public void loadAd(Context context) {
        gDebug.d("loadAd, provider entity: " + mAdProviderEntity + ", ad unit id:" + mAdUnitId);

        try {
            // A new instance is built on every load because, as noted below, the ad unit id can be
            // set only once per instance.
            mPublisherInterstitialAd = new PublisherInterstitialAd(mAppContext);
            // Throws IllegalStateException if the ad unit id was already set
            mPublisherInterstitialAd.setAdUnitId(mAdUnitId);

            mAdListener = new AdListener() {
                @Override
                public void onAdClosed() {
                    gDebug.d("==> onAdClosed, " + mAdProviderEntity);
                    mEventReporter.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    gDebug.d("==> onAdFailedToLoad " + mAdProviderEntity + ", errorCode:" + errorCode);
                    mEventReporter.onAdFailedToLoad("Error code: " + errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    gDebug.d("==> onAdLeftApplication " + mAdProviderEntity + " and it is clicked.");
                    // This listener reports leaving the application as a click.
                    mEventReporter.onAdClicked();
                }

                // Opening is only logged; onAdShown is reported by showAd right after show() is
                // called.
                @Override
                public void onAdOpened() {
                    // Code to be executed when the ad is displayed.
                    gDebug.d("==> onAdOpened " + mAdProviderEntity);
                }

                @Override
                public void onAdLoaded() {
                    gDebug.d("==> onAdLoaded, " + mAdProviderEntity);
                    mEventReporter.onAdLoaded();
                }

                @Override
                public void onAdImpression() {
                    gDebug.d("==> onAdImpression, " + mAdProviderEntity);
                    mEventReporter.onAdImpression();
                }
            };
            mPublisherInterstitialAd.setAdListener(mAdListener);

            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            mPublisherInterstitialAd.loadAd(adRequest);
            // An exception from creating the ad, setting the id or sending the request is caught
            // below and turned into a failure event with its message, so onAdLoading is skipped in
            // that case.
            mEventReporter.onAdLoading();
        } catch (Exception e) {
            gDebug.e(e);
            mEventReporter.onAdFailedToLoad("Exception happened when loadAd, ErrorMsg: " + e.getMessage());
        }
    }

    @Override
    public long getDefaultCacheTimeoutPeriod() {
        // 60 * 60 * 1000 milliseconds is 3,600,000 ms, which is one hour.
        return 60 * 60 * 1000;
    }

    @Override
    public void showAd(Context context) {
        gDebug.d("showAd, provider entity: " + mAdProviderEntity + ", ad unit id:" + mAdUnitId);

        // This is the same test as isAdLoaded: showing before a load completes, or after destroy,
        // is skipped with a log line and no event.
        if (mPublisherInterstitialAd != null && mPublisherInterstitialAd.isLoaded()) {
            mPublisherInterstitialAd.show();
            mEventReporter.onAdShown();
        } else {
            gDebug.d("InterstitialAd is not loaded, cancel showing");
        }
    }
}
