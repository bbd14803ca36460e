/*
 * Wraps a Facebook AdView as a banner provider. loadAd discards any earlier AdView and builds a
 * new one from the app context, the unit id and the size given at construction. It attaches a
 * listener that forwards load, failure, click and impression events to mEventReporter, then starts
 * the load. getAdView exposes the current view for the host to place. destroy releases the view
 * and marks the provider destroyed, and after that loadAd returns without loading.
 */
package com.welvelix.common.ad.facebook.provider;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.BannerAdProvider;

public class FacebookBannerAdProvider extends BannerAdProvider {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public AdListener mAdListener;
    /**
     * Null until the first loadAd and again after destroy.
     */
    public AdView mAdView;

    public String mAdUnitId;
    /**
     * Fixed at construction and reused for every AdView that loadAd builds.
     */
    public AdSize mAdSize;

    public FacebookBannerAdProvider(Context context, AdProviderEntity providerEntity, String adUnitId, AdSize adSize) {
        super(context, providerEntity);
        mAdUnitId = adUnitId;
        mAdSize = adSize;
    }

    @Override
    public void destroy(Context context) {
        if (mAdView != null) {
            // The listener is detached first so the view being destroyed sends no more events to
            // the reporter.
            mAdView.setAdListener(null);
            // Exceptions from the SDK's destroy are logged and swallowed so the rest of the
            // cleanup still runs.
            try{
                mAdView.destroy();
            } catch (Exception e) {
                gDebug.w("destroy AdView throw exception", e);
            }
            mAdView = null;
        }
        mAdListener = null;
        mIsDestroyed = true;
        mAdProviderCallback = null;
        // The callback is cleared and the timeout flag reset, so no later result reaches the old
        // caller.
        mIsRequestTimeout = false;
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public View getAdView() {
        // Returns null before the first loadAd or after destroy.
        return mAdView;
    }

    @Override
    public void loadAd(Context context) {
        // Once destroy has run, loading is refused for good.
        if (mIsDestroyed) {
            gDebug.w("Provider is destroyed, loadAd:" + mAdProviderEntity);
            return;
        }
        // A reload replaces mAdView, so a view the host took earlier from getAdView becomes
        // detached and destroyed.
        if (mAdView != null) {
            mAdView.setAdListener(null);
            try{
                mAdView.destroy();
            } catch (Exception e) {
                gDebug.w("destroy AdView throw exception", e);
            }
        }
        mAdView = new AdView(mAppContext, mAdUnitId, mAdSize);

        mAdListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // errorMessage stays null when the SDK passes no error, and the reporter then
                // receives null.
                String errorMessage = null;
                if (adError != null) {
                    errorMessage = "errorCode: " + adError.getErrorCode() + ", errorMessage: " + adError.getErrorMessage();
                }
                gDebug.d("Failed to load Admob banner, " + errorMessage);

                mEventReporter.onAdFailedToLoad(errorMessage);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                gDebug.d("onAdLoaded");

                mEventReporter.onAdLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                gDebug.d("onAdOpened");
                mEventReporter.onAdClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                gDebug.d("onLoggingImpression");
                mEventReporter.onAdImpression();
            }
        };
        mAdView.setAdListener(mAdListener);

        try {
            mAdView.loadAd();
            // onAdLoading is reported only if the SDK's loadAd returned without throwing.
            mEventReporter.onAdLoading();
        } catch (Exception e) {
            gDebug.e(e);

            // A synchronous load failure goes straight to the provider callback rather than
            // through mEventReporter.
            if (mAdProviderCallback != null) {
                mAdProviderCallback.onAdFailedToLoad();
            }
        }
    }
}
