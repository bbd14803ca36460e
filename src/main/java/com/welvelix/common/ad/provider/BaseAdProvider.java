/*
 * Shared base for ad providers: it holds the app context, the provider entity and the callback,
 * runs a per-request timeout and sends tracking events. startRequestTimeoutTimer posts
 * mRequestTimeoutCheckRunnable on the main thread; if no load result stops it in time, the
 * runnable reports a failure and sets mIsRequestTimeout, which subclass reporters check to drop
 * late events. trackAd and trackRequestTime send only when remote config enables tracking for this
 * vendor and region.
 */
package com.welvelix.common.ad.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.AdRemoteConfigHelper;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.callback.AdProviderCallback;
import com.welvelix.common.ad.provider.eventreporter.AdEventReporter;
import com.welvelix.common.track.EasyTracker;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseAdProvider<C extends AdProviderCallback, E extends AdEventReporter> implements AdProvider {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public Context mAppContext;

    public AdProviderEntity mAdProviderEntity;

    public C mAdProviderCallback;

    /**
     * Set by the timeout runnable and cleared when a new timer starts or on destroy; while true,
     * subclass reporters ignore load results and clicks.
     */
    public boolean mIsRequestTimeout = false;
    public boolean mIsDestroyed = false;
    public Handler mRequestTimeoutCheckHandler;

    public BaseAdProvider(Context appContext, AdProviderEntity adProviderEntity) {
        mAppContext = appContext;
        mAdProviderEntity = adProviderEntity;
    }

    public abstract String getAdUnitId();

    @Override
    public void destroy(Context context) {
        // Stopping the timer first keeps a pending timeout from firing after destroy; clearing the
        // callback ends all further notifications.
        stopRequestTimeoutTimer();
        mIsDestroyed = true;
        mAdProviderCallback = null;
        mIsRequestTimeout = false;
    }

    public long getRequestTimeoutInMs() {
        AdConfigController adConfigController = AdConfigController.getInstance();
        long adRequestTimeoutInMs = AdRemoteConfigHelper.getAdRequestTimeoutInMs(mAdProviderEntity.mAdVendor,
                adConfigController.getRegion(), 0);
        // Any non-positive remote value falls back to 10000 ms, that is a 10 second timeout.
        if (adRequestTimeoutInMs <= 0) {
            adRequestTimeoutInMs = 10000L;
        }
        return adRequestTimeoutInMs;
    }

    public void startRequestTimeoutTimer() {
        // The handler is bound to the main looper, so the timeout runnable runs on the main thread
        // whatever thread started the request.
        mRequestTimeoutCheckHandler = new Handler(Looper.getMainLooper());
        long timeoutInMs = getRequestTimeoutInMs();
        gDebug.d("startRequestTimeoutTimer. Request Timeout Time in Seconds: " + (timeoutInMs / 1000) + ", adProvider: " + mAdProviderEntity);
        mRequestTimeoutCheckHandler.postDelayed(mRequestTimeoutCheckRunnable, timeoutInMs);
        // The flag is cleared after posting, so a new request is not treated as timed out because
        // of an earlier expiry.
        mIsRequestTimeout = false;
    }

    // Reports a load failure when the request is not answered in time
    public final Runnable mRequestTimeoutCheckRunnable = new Runnable() {

        @Override
        public void run() {
            gDebug.e("Request timeout. AdProvider: " + mAdProviderEntity);
            if (!mIsDestroyed) {
                if (mAdProviderCallback != null) {
                    mAdProviderCallback.onAdFailedToLoad();
                }
            }
            // Set after notifying, so the reporters drop any load result or click that arrives
            // later.
            mIsRequestTimeout = true;
        }
    };

    public void stopRequestTimeoutTimer() {
        // Removing the runnable and nulling the handler makes repeated stops no-ops and lets the
        // next start create a fresh handler.
        if (mRequestTimeoutCheckHandler != null) {
            mRequestTimeoutCheckHandler.removeCallbacks(mRequestTimeoutCheckRunnable);
            mRequestTimeoutCheckHandler = null;
        }
    }

    public final void trackAd(String eventName, String errMsg) {
        String adVendor = mAdProviderEntity.mAdVendor;
        AdConfigController adConfigController = AdConfigController.getInstance();
        adConfigController.checkDataProvider();
        // Nothing is sent unless remote config enables provider tracking for this vendor and
        // region.
        if (!AdRemoteConfigHelper.isTrackAdProviderEnabled(adVendor, adConfigController.mDataProvider.getRegion(), false)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("ad_unit_id", getAdUnitId());
        params.put("ad_type", mAdProviderEntity.mAdType);
        params.put("ad_unit_id", getAdUnitId());
        // The message key is added only for non-empty error text, so request, load, impression and
        // click events carry none.
        if (!TextUtils.isEmpty(errMsg)) {
            params.put("message", errMsg);
        }
        EasyTracker.getInstance().sendEvent(eventName + "_" + adVendor, params);
    }

    public void trackAdRequest() {
        trackAd("ad_provider_request", null);
    }

    public void trackAdLoaded() {
        trackAd("ad_provider_loaded", null);
    }

    public void trackAdImpression() {
        trackAd("ad_provider_impression", null);
    }

    public void trackAdClicked() {
        trackAd("ad_provider_click", null);
    }

    /**
     * "0 ~ 1" ... "4 ~ 5" (one per second)
     * "5 ~ 10"
     * "10 ~ 15"
     * "15 ~ 20"
     * "> 20"
     */
    public void trackRequestTime(long millis) {
        String adVendor = mAdProviderEntity.mAdVendor;
        AdConfigController adConfigController = AdConfigController.getInstance();
        adConfigController.checkDataProvider();
        if (!AdRemoteConfigHelper.isTrackAdProviderEnabled(adVendor, adConfigController.mDataProvider.getRegion(), false)) {
            return;
        }
        EasyTracker easyTracker = EasyTracker.getInstance();
        String event = "ad_provider_request_time_v1_" + adVendor;
        Map<String, String> params = new HashMap<>();
        // Integer division truncates: 4999 ms is 4 seconds and falls in 4 ~ 5, while 5000 ms lands
        // in 5 ~ 10.
        long seconds = millis / 1000;
        String section;
        if (seconds < 5) {
            section = seconds + " ~ " + (seconds + 1);
        } else if (seconds < 10) {
            section = "5 ~ 10";
        } else if (seconds < 15) {
            section = "10 ~ 15";
        } else if (seconds < 20) {
            section = "15 ~ 20";
        } else {
            section = "> 20";
        }
        params.put("section", section);
        // The time parameter rounds instead: 4600 ms is sent as 5 while its section stays 4 ~ 5.
        params.put("time", String.valueOf(Math.round(millis * 1.0d / 1000)));
        AdConfigController regionController = AdConfigController.getInstance();
        regionController.checkDataProvider();
        params.put("region", regionController.mDataProvider.getRegion());

        easyTracker.sendEvent(event, params);
    }
}
