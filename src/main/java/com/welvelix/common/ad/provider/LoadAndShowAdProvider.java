/*
 * Base for ads that are loaded first and shown later: subclasses implement showAd and a default
 * cache timeout and forward SDK events to LoadAndShowAdEventReporterImpl. Its onAdLoading records
 * the start time and arms the inherited timeout; onAdLoaded stops the timeout, tracks the load and
 * the request time, and stamps mLastAdLoadedTime, which isAdLoaded reads.
 */
package com.welvelix.common.ad.provider;

import android.content.Context;
import android.os.SystemClock;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.callback.LoadAndShowAdProviderCallback;
import com.welvelix.common.ad.provider.eventreporter.AdEventReporter;

public abstract class LoadAndShowAdProvider<Callback extends LoadAndShowAdProviderCallback, EventReporter extends AdEventReporter> extends BaseAdProvider<Callback, EventReporter> {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public long mAdFetchBeginTime;

    /**
     * Elapsed-realtime stamp of the latest successful load; it stays set after later failures or
     * destroy, since nothing here resets it.
     */
    public long mLastAdLoadedTime;

    public LoadAndShowAdProvider(Context appContext, AdProviderEntity adProviderEntity) {
        super(appContext, adProviderEntity);
    }

    @Override
    public void destroy(Context context) {
        stopRequestTimeoutTimer();
        mIsDestroyed = true;
        mAdProviderCallback = null;
        mIsRequestTimeout = false;
    }

    public boolean isAdLoaded() {
        // True once any load has succeeded; it does not check how old that load is.
        return mLastAdLoadedTime > 0;
    }

    public abstract void showAd(final Context activity);
    public abstract long getDefaultCacheTimeoutPeriod();

    public class LoadAndShowAdEventReporterImpl implements AdEventReporter {
        @Override
        public void onAdLoading() {
            mAdFetchBeginTime = SystemClock.elapsedRealtime();
            startRequestTimeoutTimer();
            trackAdRequest();
        }

        @Override
        public void onAdLoaded() {
            // A result after a timeout is ignored, so the load time is not stamped and isAdLoaded
            // does not change.
            if (mIsRequestTimeout) {
                gDebug.d("Request already timeout");
                return;
            }

            stopRequestTimeoutTimer();

            trackAdLoaded();

            mLastAdLoadedTime = SystemClock.elapsedRealtime();

            if (mAdFetchBeginTime > 0) {
                // The load stamp also serves as the end time: a start at 2000 ms and a load at
                // 9500 ms give 7500 ms, in the 5 ~ 10 bucket.
                long costTime = mLastAdLoadedTime - mAdFetchBeginTime;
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
        public void onAdShown() {
            // Shows are tracked without the timeout check and without notifying the callback.
            trackAd("ad_provider_show", null);
        }

        @Override
        public void onAdImpression() {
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
