/*
 * Runs a MoPub interstitial through the shared InterstitialAdProvider lifecycle. loadAd creates a
 * MoPubInterstitial for the ad unit id and attaches a listener. The listener forwards loaded,
 * failed, clicked and dismissed events to mEventReporter, and then loading starts. isAdLoaded asks
 * the interstitial whether it is ready, showAd displays it, and destroy detaches and releases it.
 */
package com.welvelix.common.ad.mopub.provider;

import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.InterstitialAdProvider;

public class MopubInterstitialAdProvider extends InterstitialAdProvider {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public String mAdUnitId;
    public MoPubInterstitial mInterstitialAd;

    public MoPubInterstitial.InterstitialAdListener mAdListener;

    public MopubInterstitialAdProvider(Context context, AdProviderEntity adProviderEntity, String adUnitId) {
        super(context, adProviderEntity);
        mAdUnitId = adUnitId;
    }

    @Override
    public long getRequestTimeoutInMs() {
        return 60000L;
    }

    @Override
    public void loadAd(Context context) {
        gDebug.d("loadAd, provider entity: " + mAdProviderEntity + ", ad unit id:" + mAdUnitId);

        // Unlike the banner provider, this builds on the context passed in rather than
        // mAppContext.
        mInterstitialAd = new MoPubInterstitial(context, mAdUnitId);

        mAdListener = new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                gDebug.d("==> onAdLoaded");
                mEventReporter.onAdLoaded();
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                gDebug.e("==> onError, " + (errorCode != null ? errorCode.toString() : "null"));
                mEventReporter.onAdFailedToLoad("Error code: " + errorCode);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                gDebug.v("==> onAdClicked");
                mEventReporter.onAdClicked();
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                gDebug.d("==> onInterstitialDismissed");
                mEventReporter.onAdClosed();
            }
        };

        mInterstitialAd.setInterstitialAdListener(mAdListener);
        // onAdLoading is reported after load is started; loaded or failed then arrives through the
        // listener.
        mInterstitialAd.load();
        mEventReporter.onAdLoading();
    }

    @Override
    public long getDefaultCacheTimeoutPeriod() {
        // Reports a default cache period of 30 minutes (1800000 ms).
        return 1800000L;
    }

    @Override
    public boolean isAdLoaded() {
        // 只有MoPubInterstitial已创建且ready时才认为已经load了
        return mInterstitialAd != null && mInterstitialAd.isReady();
    }

    @Override
    public void showAd(Context context) {
        gDebug.d("showAd, provider entity: " + mAdProviderEntity + ", ad unit id:" + mAdUnitId);
        // Before any loadAd this does nothing and reports no show. Otherwise onAdShown is reported
        // as soon as show is called.
        if (mInterstitialAd != null) {
            mInterstitialAd.show();
            mEventReporter.onAdShown();
        }
    }

    @Override
    public void destroy(Context context) {
        if (mInterstitialAd != null) {
            // Removing the listener before destroy stops callbacks from reaching mEventReporter
            // after release.
            mInterstitialAd.setInterstitialAdListener(null);
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }

        mAdListener = null;

        // As in the banner provider, the provider is marked destroyed, the caller callback is
        // dropped and the timeout flag is reset.
        mIsDestroyed = true;
        mAdProviderCallback = null;
        mIsRequestTimeout = false;
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }
}
