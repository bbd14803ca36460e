/*
 * Serves an ad unit through a NativeExpressAdView as a banner provider that reports its type as
 * "NativeBanner". loadAd replaces any earlier view with a new one sized to the stored AdSize. It
 * attaches a listener that relays SDK callbacks to the event reporter and sends a plain AdRequest.
 * destroy releases the view and marks the provider destroyed, so later loads are refused.
 */
package com.welvelix.common.ad.admob.provider;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.BannerAdProvider;

public class AdmobNativeBannerAdProvider extends BannerAdProvider {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));
    /**
     * Null before the first load and after destroy; getAdView returns it as is.
     */
    public NativeExpressAdView mAdView;
    public String mAdUnitId;
    public AdSize mAdSize;

    public AdmobNativeBannerAdProvider(Context context, AdProviderEntity entity, String adUnitId, AdSize adSize) {
        super(context, entity);
        mAdUnitId = adUnitId;
        mAdSize = adSize;
    }

    @Override
    public void destroy(Context context) {
        if (mAdView != null) {
            // Detached first so the view being destroyed sends no further callbacks.
            mAdView.setAdListener(null);
            mAdView.destroy();
            mAdView = null;
        }

        // With this flag set, loadAd returns at its first check; the callback and the timeout flag
        // are reset at the same time.
        mIsDestroyed = true;
        mAdProviderCallback = null;
        mIsRequestTimeout = false;
    }

    @Override
    public String getAdType() {
        return "NativeBanner";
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
        gDebug.d("");

        // The earlier view is detached and destroyed before a new one is created, so each load
        // starts from a fresh view.
        if (mAdView != null) {
            mAdView.setAdListener(null);
            mAdView.destroy();
        }

        mAdView = new NativeExpressAdView(mAppContext);
        mAdView.setAdUnitId(mAdUnitId);
        mAdView.setAdSize(mAdSize);

        AdListener adListener = new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                gDebug.w("Failed to load Admob ads, errorCode:" + errorCode + ", " + mAdProviderEntity);
                mEventReporter.onAdFailedToLoad("ErrorCode: " + errorCode);
            }

            @Override
            public void onAdImpression() {
                gDebug.v("==> onAdImpression, " + mAdProviderEntity);
                mEventReporter.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                gDebug.d("onAdLoaded, " + mAdProviderEntity);
                mEventReporter.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                // Called when an ad opens an overlay that covers the screen.
                gDebug.d("onAdOpened, " + mAdProviderEntity);
                // This listener reports an opened overlay as a click.
                mEventReporter.onAdClicked();
            }
        };
        mAdView.setAdListener(adListener);

        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Reached only when loadAd did not throw; otherwise the catch reports a failure with
            // the exception message and no loading event.
            mEventReporter.onAdLoading();
        } catch (Exception e) {
            gDebug.e(e);
            mEventReporter.onAdFailedToLoad("Exception happened when loadAd, ErrorMsg: " + e.getMessage());
        }
    }
}
