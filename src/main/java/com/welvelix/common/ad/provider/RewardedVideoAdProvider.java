/*
 * Rewarded video variant of the load-and-show provider: it reports its type as "RewardedVideo" and
 * installs an event reporter that reuses the load-and-show handling and adds forwarding of the
 * close event to the provider callback.
 */
package com.welvelix.common.ad.provider;

import android.content.Context;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.callback.RewardedVideoAdProviderCallback;
import com.welvelix.common.ad.provider.eventreporter.RewardedVideoAdEventReporter;

/**
 * Rewarded video AD provider.
 */
public abstract class RewardedVideoAdProvider extends LoadAndShowAdProvider<RewardedVideoAdProviderCallback, RewardedVideoAdEventReporter> {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public RewardedVideoAdEventReporter mEventReporter;

    public RewardedVideoAdProvider(Context context, AdProviderEntity adProviderEntity) {
        super(context, adProviderEntity);

        // Created once per provider; subclasses send their network's events to it.
        mEventReporter = new RewardedVideoAdEventReporterImpl();
    }

    @Override
    public String getAdType() {
        return "RewardedVideo";
    }

    public class RewardedVideoAdEventReporterImpl extends LoadAndShowAdEventReporterImpl implements
            RewardedVideoAdEventReporter {

        public RewardedVideoAdEventReporterImpl() {
            super();
        }

        @Override
        public void onAdClosed() {
            // Close events are dropped after a timeout, like the other reporter events.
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
