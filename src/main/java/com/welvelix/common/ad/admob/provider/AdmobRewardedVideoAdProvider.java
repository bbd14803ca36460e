/*
 * Wraps the Google Mobile Ads rewarded video instance as a RewardedVideoAdProvider for one ad
 * unit. loadAd gets the ad instance for the given context and attaches a listener. That listener
 * forwards load, close, click and failure events to the inherited mEventReporter, and reward
 * events to mAdProviderCallback. loadAd then starts the request. showAd plays the ad only once it
 * reports loaded. destroy releases the ad and clears the callback and flags, so later reward
 * events go nowhere; loadAd must run before isAdLoaded or showAd can succeed.
 */
package com.welvelix.common.ad.admob.provider;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.RewardedVideoAdProvider;

/**
 * The provider for Admob Rewarded Video Ad.
 */
public class AdmobRewardedVideoAdProvider extends RewardedVideoAdProvider {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    public String mAdUnitId;
    /**
     * Null until loadAd runs; isAdLoaded and showAd both check for that before touching it.
     */
    public RewardedVideoAd mRewardedVideoAd;
    /**
     * Each loadAd call creates a new listener here; destroy drops the reference.
     */
    public RewardedVideoAdListener mAdListener;

    public AdmobRewardedVideoAdProvider(Context context, AdProviderEntity adProviderEntity, String adUnitId) {
        super(context, adProviderEntity);
        mAdUnitId = adUnitId;
    }

    @Override
    public void destroy(Context context) {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(context);
        }

        // Clearing the callback turns any reward event that arrives after destroy into a no-op,
        // and the request-timeout flag is reset to false.
        mAdListener = null;
        mIsDestroyed = true;
        mAdProviderCallback = null;
        mIsRequestTimeout = false;
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public long getDefaultCacheTimeoutPeriod() {
        // 30 * 60 * 1000 = 1,800,000 milliseconds, so the default cache timeout is 30 minutes.
        return 30 * 60 * 1000;
    }

    @Override
    public boolean isAdLoaded() {
        // Returns false before any loadAd call, because the ad object is still null.
        return mRewardedVideoAd != null && mRewardedVideoAd.isLoaded();
    }

    @Override
    public void loadAd(Context context) {
        // A non-Activity context is only logged as an error; loading still goes ahead with that
        // context.
        if (!(context instanceof Activity)) {
            gDebug.e(" It's important to use an Activity context instead of an Application context " +
                    "when calling MobileAds.getRewardedVideoAdInstance(). " +
                    "If your ad placement is configured for medation, this context is passed " +
                    "to mediation adapters, and several adapters require an Activity context to load ads.");
        }

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mAdListener = new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                gDebug.d("==> onRewardedVideoAdLoaded, " + mAdProviderEntity);
                mEventReporter.onAdLoaded();
            }

            @Override
            public void onRewardedVideoAdOpened() {
                gDebug.d("==> onRewardedVideoAdOpened. , " + mAdProviderEntity);
            }

            @Override
            public void onRewardedVideoStarted() {
                gDebug.d("==> onRewardedVideoStarted., " + mAdProviderEntity);
            }

            @Override
            public void onRewardedVideoAdClosed() {
                gDebug.d("==> onRewardedVideoAdClosed., " + mAdProviderEntity);
                mEventReporter.onAdClosed();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                String amountText = rewardItem == null ? "RewardItem is null" :
                        "Type: " + rewardItem.getType() + ", amount: " + rewardItem.getAmount();
                gDebug.d("==> onRewarded. " + mAdProviderEntity + ", " + amountText);

                // The callback is null after destroy, so a late reward is dropped instead of
                // delivered.
                if (mAdProviderCallback != null) {
                    mAdProviderCallback.onRewarded();
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                gDebug.d("==> onRewardedVideoAdLeftApplication. It is when ad clicked., "
                        + mAdProviderEntity);
                // Leaving the application is reported as a click.
                mEventReporter.onAdClicked();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                gDebug.d("==> onRewardedVideoAdFailedToLoad. ErrorCode: " + errorCode + ", "
                        + mAdProviderEntity);
                // The failure reason is passed on as text; for example, code 3 becomes "ErrorCode:
                // 3".
                mEventReporter.onAdFailedToLoad("ErrorCode: " + errorCode);
            }

            @Override
            public void onRewardedVideoCompleted() {
                gDebug.d("==> onRewardedVideoCompleted, " + mAdProviderEntity);
            }
        };
        // The listener is attached before the request so that the load result reaches it; each
        // call replaces the previous listener.
        mRewardedVideoAd.setRewardedVideoAdListener(mAdListener);
        mRewardedVideoAd.loadAd(mAdUnitId, new AdRequest.Builder().build());
        // The loading event is reported after the request is issued, and the loaded or failed
        // event follows later through the listener.
        mEventReporter.onAdLoading();
    }

    @Override
    public void showAd(Context context) {
        gDebug.d("showAd, provider entity: " + mAdProviderEntity + ", ad unit id:" + mAdUnitId);
        // When no ad is loaded the call only logs, and no shown event is reported.
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
            mEventReporter.onAdShown();
        } else {
            gDebug.d("RewardedVideoAd is not loaded, cancel showing");
        }
    }
}
