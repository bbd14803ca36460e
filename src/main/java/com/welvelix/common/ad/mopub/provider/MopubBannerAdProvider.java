/*
 * Shows a MoPub banner through the shared BannerAdProvider lifecycle. loadAd tears down any
 * earlier MoPubView and builds a fresh one for the stored ad unit id. When an AdSize is set, it
 * wraps the view in a LinearLayout sized in dp. It also attaches a listener that forwards loaded,
 * failed and clicked events to mEventReporter. getAdView hands out the container when there is
 * one, else the bare view. destroy releases both and marks the provider destroyed, so later loadAd
 * calls return at once.
 */
package com.welvelix.common.ad.mopub.provider;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.welvelix.common.util.AndroidUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.config.AdSize;
import com.welvelix.common.ad.model.AdProviderEntity;
import com.welvelix.common.ad.provider.BannerAdProvider;

public class MopubBannerAdProvider extends BannerAdProvider {

    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public String mAdUnitId;
    public MoPubView mAdView;
    // 上层LinearLayout，按AdSize的大小放置AdView
    public LinearLayout mAdViewContainer;

    public MoPubView.BannerAdListener mAdListener;
    public AdSize mAdSize;

    public MopubBannerAdProvider(Context context, AdProviderEntity adProviderEntity, String adUnitId, AdSize adSize) {
        super(context, adProviderEntity);
        mAdUnitId = adUnitId;
        mAdSize = adSize;
    }

    @Override
    public long getRequestTimeoutInMs() {
        // Reports one minute (60000 ms) as this provider's request timeout.
        return 60000L;
    }

    @Override
    public void loadAd(Context context) {
        if (mIsDestroyed) {
            gDebug.w("Provider is destroyed, loadAd:" + mAdProviderEntity);
            return;
        }

        // The passed context is unused; every view here is built on mAppContext.
        Context appContext = mAppContext;

        // Clearing the old view's listener before destroying it keeps late callbacks from reaching
        // mEventReporter. Destroy exceptions are only logged, so the reload goes on.
        if (mAdView != null) {
            mAdView.setBannerAdListener(null);
            try {
                mAdView.destroy();
            } catch (Exception e) {
                gDebug.w("destroy AdView throw exception", e);
            }
        }

        mAdView = new MoPubView(appContext, null);
        mAdView.setAdUnitId(mAdUnitId);

        // The container gives the view layout params of the AdSize width and height, converted
        // from dp to pixels.
        if (mAdSize != null) {
            mAdViewContainer = new LinearLayout(appContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AndroidUtils.dpToPx(appContext, mAdSize.mWidthInDp), AndroidUtils.dpToPx(appContext, mAdSize.mHeightInDp));
            mAdViewContainer.addView(mAdView, layoutParams);
        }

        mAdListener = new MoPubView.BannerAdListener() {

            @Override
            public void onBannerLoaded(MoPubView banner) {
                gDebug.d("onAdLoaded");
                mEventReporter.onAdLoaded();
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                gDebug.d("Failed to load MopubBanner ads, errorCode:" + errorCode);
                mEventReporter.onAdFailedToLoad("Error code: " + errorCode);
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                gDebug.d("onBannerClicked");
                mEventReporter.onAdClicked();
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
                gDebug.d("onBannerExpanded");
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
                gDebug.d("onBannerCollapsed");
            }
        };

        mAdView.setBannerAdListener(mAdListener);

        // onAdLoading is reported only after loadAd returns. If loadAd throws, a load failure
        // carrying the exception message is reported instead.
        try {
            mAdView.loadAd();
            mEventReporter.onAdLoading();
        } catch (Exception e) {
            gDebug.e(e);
            mEventReporter.onAdFailedToLoad("LoadAd error:" + e.getMessage());
        }
    }

    @Override
    public void destroy(Context context) {
        // Unlike the teardown in loadAd, this also nulls the view and container, so getAdView
        // returns null afterwards.
        if (mAdView != null) {
            mAdView.setBannerAdListener(null);
            try {
                mAdView.destroy();
            } catch (Exception e) {
                gDebug.w("destroy AdView throw exception", e);
            }

            mAdView = null;
        }

        if (mAdViewContainer != null) {
            mAdViewContainer = null;
        }

        mAdListener = null;

        // mIsDestroyed makes any later loadAd return early. Dropping mAdProviderCallback cuts the
        // link back to the caller, and the timeout flag is reset.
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
        // The caller adds the returned view to its own layout. It is null before the first loadAd
        // and after destroy.
        return mAdViewContainer == null ? mAdView : mAdViewContainer;
    }
}
