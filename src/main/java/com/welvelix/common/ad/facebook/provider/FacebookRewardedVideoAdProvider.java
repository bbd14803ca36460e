/*
 * Wraps a Facebook RewardedVideoAd as a rewarded video provider. loadAd creates the ad with the
 * passed context, attaches a listener that forwards events to mEventReporter, and starts the load.
 * showAd plays the video only once isAdLoaded is true. When the video completes, onRewarded is
 * called on the provider callback unless the request has already timed out. A loaded ad stays
 * valid for 30 minutes, and destroy releases the ad, clears the callback and resets the timeout
 * flag.
 */
package com.welvelix.common.ad.facebook.provider;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.RewardedVideoAdProvider;

import java.util.concurrent.TimeUnit;

public class FacebookRewardedVideoAdProvider extends RewardedVideoAdProvider {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));


    public RewardedVideoAdListener mAdListener;
    public RewardedVideoAd mRewardedVideoAd;

    /**
     * Returned by getAdUnitId and passed to the SDK when the ad is created.
     */
    public String mAdUnitId;

    public FacebookRewardedVideoAdProvider(Context context, AdProviderEntity providerEntity, String adUnitId) {
        super(context, providerEntity);
        mAdUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public void destroy(Context context) {
        if (mRewardedVideoAd != null) {
            // The ad is destroyed without first detaching its listener.
            mRewardedVideoAd.destroy();
            mRewardedVideoAd = null;
        }
        mAdListener = null;
        mIsDestroyed = true;
        mAdProviderCallback = null;
        // Clearing the callback means a completion that arrives later grants no reward.
        mIsRequestTimeout = false;
    }

    @Override
    public long getDefaultCacheTimeoutPeriod() {
        // Thirty minutes, that is 1,800,000 ms.
        return TimeUnit.MINUTES.toMillis(30);
    }

    @Override
    public boolean isAdLoaded() {
        // False before loadAd, after destroy, and while the load is pending.
        return mRewardedVideoAd != null && mRewardedVideoAd.isAdLoaded();
    }

    @Override
    public void loadAd(Context context) {
        // The ad is built with the context passed to this call rather than mAppContext.
        mRewardedVideoAd = new RewardedVideoAd(context, mAdUnitId);
        mAdListener = new RewardedVideoAdListener() {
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
                gDebug.d("onRewardedVideoAdLoaded");
                mEventReporter.onAdLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                gDebug.d("onRewardedVideoAdOpened. Ad Click.");

                mEventReporter.onAdClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                gDebug.d("onLoggingImpression. ");
                mEventReporter.onAdImpression();
            }

            @Override
            public void onRewardedVideoClosed() {
                gDebug.d("onRewardedVideoAdClosed.");
                // Closing the rewarded video is reported as the ad being closed.
                mEventReporter.onAdClosed();
            }

            @Override
            public void onRewardedVideoCompleted() {
                gDebug.d("onRewardedVideoCompleted.");
                // Once the request has timed out the reward is dropped, even though the video
                // finished.
                if (mIsRequestTimeout) {
                    RewardedVideoAdProvider.gDebug.d("Request already timeout");
                    return;
                }
                // The callback is null after destroy, so no reward is delivered then.
                if (mAdProviderCallback != null) {
                    mAdProviderCallback.onRewarded();
                }
            }
        };
        mRewardedVideoAd.setAdListener(mAdListener);
        mRewardedVideoAd.loadAd();

        mEventReporter.onAdLoading();
    }

    @Override
    public void showAd(Context context) {
        gDebug.d("showAd, provider entity: " + mAdProviderEntity + ", ad unit id:" + mAdUnitId);
        // The video is shown only when loaded, and onAdShown is reported only in that case.
        if (mRewardedVideoAd != null && mRewardedVideoAd.isAdLoaded()) {
            mRewardedVideoAd.show();
            mEventReporter.onAdShown();
        } else {
            // If the ad is not loaded, showing is cancelled and only a log line is written.
            gDebug.d("RewardedVideoAd is not loaded, cancel showing");
        }
    }

}
