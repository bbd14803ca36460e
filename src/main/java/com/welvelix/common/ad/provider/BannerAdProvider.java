/*
 * Base for banner providers: a vendor-specific subclass supplies the ad view and feeds SDK events
 * into mEventReporter, whose inner implementation turns them into timeout handling, tracking
 * events and calls on the provider callback. onAdLoading must come first, since it records the
 * start time and arms the timeout timer inherited from BaseAdProvider; once that timer has fired,
 * later load, failure and click events are dropped.
 */
package com.welvelix.common.ad.provider;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.callback.BannerAdProviderCallback;
import com.welvelix.common.ad.provider.eventreporter.BannerAdEventReporter;

/**
 * BannerAdProvider
 *
 */
public abstract class BannerAdProvider extends BaseAdProvider<BannerAdProviderCallback, BannerAdEventReporter> {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    /**
     * Elapsed-realtime stamp of the latest request start; it stays zero until onAdLoading runs,
     * and while zero onAdLoaded skips the request-time tracking.
     */
    public long mAdFetchBeginTime;

    public BannerAdEventReporter mEventReporter = new BannerAdEventReporterImpl();

    public abstract View getAdView();

    public BannerAdProvider(Context appContext, AdProviderEntity adProviderEntity) {
        super(appContext, adProviderEntity);
    }

    @Override
    public String getAdType() {
        return "Banner";
    }

    public class BannerAdEventReporterImpl implements BannerAdEventReporter {
        @Override
        public void onAdLoading() {
            mAdFetchBeginTime = SystemClock.elapsedRealtime();
            startRequestTimeoutTimer();
            trackAdRequest();
        }

        @Override
        public void onAdLoaded() {
            if (mIsRequestTimeout) {
                gDebug.d("Request already timeout");
                return;
            }

            stopRequestTimeoutTimer();
            trackAdLoaded();

            // A null view ends here after the load was already tracked, so the callback hears
            // neither success nor failure.
            final View adView = getAdView();
            if (adView == null) {
                return;
            }

            // A GONE view is reported to the callback as a failed load, although
            // ad_provider_loaded was already sent.
            if (adView.getVisibility() == View.GONE) {
                gDebug.w("AdView is invisible");
                if (mAdProviderCallback != null) {
                    mAdProviderCallback.onAdFailedToLoad();
                }

                return;
            }

            // Example: a start at 3000 ms and a load at 4600 ms give 1600 ms, which is tracked in
            // the 1 ~ 2 bucket.
            if (mAdFetchBeginTime > 0) {
                long current = SystemClock.elapsedRealtime();

                long costTime = current - mAdFetchBeginTime;
                if (costTime > 0) {
                    trackRequestTime(costTime);
                }
            }

            if (mAdProviderCallback != null) {
                mAdProviderCallback.onAdLoaded();
            }
        }

        @Override
        public void onAdFailedToLoad(String errorMsg) {
            if (mIsRequestTimeout) {
                gDebug.d("Request already timeout");
                return;
            }

            stopRequestTimeoutTimer();

            trackAd("ad_provider_error", errorMsg);

            if (mAdProviderCallback != null) {
                mAdProviderCallback.onAdFailedToLoad();
            }
        }

        @Override
        public void onAdImpression() {
            // Impressions are tracked even after a timeout, unlike load results and clicks.
            trackAdImpression();
        }

        @Override
        public void onAdClicked() {
            if (mIsRequestTimeout) {
                gDebug.d("Request already timeout");
                return;
            }

            if (mAdProviderCallback != null) {
                mAdProviderCallback.onAdClicked();
            }

            trackAdClicked();
        }
    }
}
