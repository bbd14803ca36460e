/*
 * Wraps a PublisherAdView from the Mobile Ads SDK as a banner provider. loadAd builds a fresh view
 * for the stored ad unit and size, attaches a listener that forwards SDK callbacks to the
 * inherited event reporter, and starts a request. destroy tears the view down and marks the
 * provider destroyed. After destroy, loadAd returns early, so an instance cannot be reloaded once
 * destroyed. getAdView returns null until the first loadAd and again after destroy.
 */
package com.welvelix.common.ad.admob.provider;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.BannerAdProvider;

public class AdmobBannerAdProvider extends BannerAdProvider {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    /**
     * Replaced on every loadAd; null before the first load and after destroy.
     */
    public PublisherAdView mAdView;
    public String mAdUnitId;
    public AdSize mAdSize;
    public AdListener mAdListener;

    public AdmobBannerAdProvider(Context context, AdProviderEntity entity, String adUnitId, AdSize adSize) {
        super(context, entity);
        mAdUnitId = adUnitId;
        mAdSize = adSize;
    }

    @Override
    public void destroy(Context context) {
        if (mAdView != null) {
            // The listener is detached before the view is destroyed, so no late SDK callback
            // reaches the event reporter for a view being torn down.
            mAdView.setAdListener(null);

            try {
                mAdView.destroy();
            } catch (Exception e) {
                gDebug.w("destroy AdView throw exception", e);
            }
            mAdView = null;
        }

        mAdListener = null;
        // Once this flag is set, every later loadAd returns at its first check; the callback and
        // the timeout flag are reset at the same time.
        mIsDestroyed = true;
        mAdProviderCallback = null;
        mIsRequestTimeout = false;
    }

    @Override
    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public View getAdView() {
        return mAdView;
    }

    @Override
    public void loadAd(Context context) {
        if (mIsDestroyed) {
            gDebug.w("Provider is destroyed, loadAd:" + mAdProviderEntity);
            return;
        }

        // A view from an earlier load is detached and destroyed before it is replaced, so only one
        // view sends events at a time; an exception while destroying is only logged, so the new
        // load still goes ahead.
        if (mAdView != null) {
            mAdView.setAdListener(null);

            try {
                mAdView.destroy();
            } catch (Exception e) {
                gDebug.w("destroy AdView throw exception", e);
            }
        }

        mAdView = new PublisherAdView(mAppContext);
        mAdView.setAdUnitId(mAdUnitId);
        mAdView.setAdSizes(mAdSize);
        mAdListener = new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                gDebug.d("Failed to load Admob ads, ErrorCode: " + errorCode);
                mEventReporter.onAdFailedToLoad("ErrorCode: " + errorCode);
            }

            @Override
            public void onAdImpression() {
                gDebug.d("onAdImpression");
                mEventReporter.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                gDebug.d("onAdLoaded");
                mEventReporter.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                // Called when an ad opens an overlay that covers the screen.
                gDebug.d("onAdOpened");
                // This listener reports an opened overlay as a click; it has no separate click
                // callback.
                mEventReporter.onAdClicked();
            }
        };
        mAdView.setAdListener(mAdListener);

        try {
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // onAdLoading is reported only when loadAd returns without throwing; if building or
            // sending the request throws, a failure carrying the exception message is reported
            // instead.
            mEventReporter.onAdLoading();
        } catch (Exception e) {
            gDebug.e(e);
            mEventReporter.onAdFailedToLoad("Exception throws when loadAd. Msg: " + e.getMessage());
        }
    }
}
