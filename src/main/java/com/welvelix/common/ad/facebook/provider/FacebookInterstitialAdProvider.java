/*
 * Wraps a Facebook InterstitialAd as an interstitial provider. loadAd creates a new ad for the
 * placement id and attaches a listener that forwards load, failure, click, dismissal and
 * impression events to mEventReporter. It then starts the request, after which isAdLoaded reflects
 * the SDK's state and showAd displays the ad. A loaded ad stays valid for one hour, as set by
 * getDefaultCacheTimeoutPeriod. destroy releases the ad, clears the callback and marks the
 * provider destroyed.
 */
package com.welvelix.common.ad.facebook.provider;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.InterstitialAdProvider;

import java.util.concurrent.TimeUnit;

public class FacebookInterstitialAdProvider extends InterstitialAdProvider {

    public static final ThLog gDebug = ThLog.createCommonLogger("FacebookInterstitialAdProvider");

    public InterstitialAd mInterstitialAd;
    public InterstitialAdListener mAdListener;

    /**
     * The placement id is returned as this provider's ad unit id.
     */
    public String mPlacementId;

    public FacebookInterstitialAdProvider(Context context, AdProviderEntity providerEntity, String placementId) {
        super(context, providerEntity);
        mPlacementId = placementId;
    }

    @Override
    public String getAdUnitId() {
        return mPlacementId;
    }

    @Override
    public void destroy(Context context) {
        if (mInterstitialAd != null) {
            // The listener is removed before destroy so the released ad cannot call back into the
            // reporter.
            mInterstitialAd.setAdListener(null);
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }
        mAdListener = null;
        mIsDestroyed = true;
        mAdProviderCallback = null;
        // Resetting the timeout flag along with the callback leaves no pending request state
        // behind.
        mIsRequestTimeout = false;
    }

    @Override
    public long getDefaultCacheTimeoutPeriod() {
        // One hour, that is 3,600,000 ms.
        return TimeUnit.HOURS.toMillis(1);
    }

    @Override
    public boolean isAdLoaded() {
        // False before the first loadAd, after destroy, and while a request is still pending.
        return mInterstitialAd != null && mInterstitialAd.isAdLoaded();
    }

    @Override
    public void loadAd(Context context) {
        gDebug.d("loadAd, provider entity: " + mAdProviderEntity + ", ad unit id:" + mPlacementId);
        // Detaching the old ad's listener before destroying it stops late events from the replaced
        // ad reaching the reporter.
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdListener(null);
            mInterstitialAd.destroy();
        }
        mInterstitialAd = new InterstitialAd(mAppContext, mPlacementId);

        mAdListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                String errorMessage = null;
                if (adError != null) {
                    errorMessage = "errorCode: " + adError.getErrorCode() + ", errorMessage: " + adError.getErrorMessage();
                }
                gDebug.e("==> onError, Error Msg: " + errorMessage);

                mEventReporter.onAdFailedToLoad(errorMessage);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                gDebug.d("==> onAdLoaded");

                mEventReporter.onAdLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                gDebug.v("==> onAdClicked");

                mEventReporter.onAdClicked();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Display is only logged here, because the shown event is reported from showAd.
                gDebug.d("==> onInterstitialDisplayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                gDebug.d("==> onInterstitialDismissed");

                // Dismissal of the interstitial is reported as the ad being closed.
                mEventReporter.onAdClosed();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                gDebug.v("==> onLoggingImpression");

                mEventReporter.onAdImpression();
            }
        };
        mInterstitialAd.setAdListener(mAdListener);
        mInterstitialAd.loadAd();

        // Reported right after the request is started, before any load or error callback.
        mEventReporter.onAdLoading();
    }

    @Override
    public void showAd(Context context) {
        gDebug.d("showAd, provider entity: " + mAdProviderEntity + ", ad unit id:" + mPlacementId);
        // show is skipped when no ad has been created, and the onAdShown report below runs in both
        // cases.
        if (mInterstitialAd != null) {
            mInterstitialAd.show();
        }

        mEventReporter.onAdShown();
    }
}
