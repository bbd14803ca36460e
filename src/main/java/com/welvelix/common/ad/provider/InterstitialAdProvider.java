/*
 * Base for interstitial providers: it reports its type as Interstitial and uses an event reporter
 * that adds a close event to the shared load, show, impression and click handling from
 * LoadAndShowAdProvider.
 */
package com.welvelix.common.ad.provider;

import android.content.Context;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.callback.InterstitialAdProviderCallback;
import com.welvelix.common.ad.provider.eventreporter.InterstitialAdEventReporter;

/**
 * InterstitialAdProvider
 *
 */
public abstract class InterstitialAdProvider extends LoadAndShowAdProvider<InterstitialAdProviderCallback, InterstitialAdEventReporter> {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    /**
     * Subclasses pass SDK events here, and this reporter also handles close events.
     */
    public InterstitialAdEventReporter mEventReporter = new InterstitialAdEventReporterImpl();

    public InterstitialAdProvider(Context appContext, AdProviderEntity adProviderEntity) {
        super(appContext, adProviderEntity);
    }

    @Override
    public String getAdType() {
        return "Interstitial";
    }

    private class InterstitialAdEventReporterImpl extends LoadAndShowAdEventReporterImpl implements InterstitialAdEventReporter {
        @Override
        public void onAdClosed() {
            // Once the request has timed out, a close event is dropped and the callback never
            // hears onAdClosed.
            if (mIsRequestTimeout) {
                gDebug.d("Request already timeout");
                return;
            }

            if (mAdProviderCallback != null) {
                mAdProviderCallback.onAdClosed();
            }
        }
    }
}
