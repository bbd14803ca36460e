/*
 * Presenter for interstitial ads that accepts only InterstitialAdProvider entries. Each accepted
 * provider gets a fresh callback that forwards load, click and close events to the presenter
 * callback and turns a load failure into a move to the next provider. destroy tears down every
 * provider and clears the inner callback, so a failure arriving afterwards does not continue the
 * fallback.
 */
package com.welvelix.common.ad.presenter;

import android.content.Context;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.presenter.callback.InterstitialAdCallback;
import com.welvelix.common.ad.provider.AdProvider;
import com.welvelix.common.ad.provider.BaseAdProvider;
import com.welvelix.common.ad.provider.InterstitialAdProvider;
import com.welvelix.common.ad.provider.callback.InterstitialAdProviderCallback;

public class InterstitialAdPresenter extends LoadAndShowAdPresenter<InterstitialAdCallback> {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public InterstitialAdPresenter(Context context, String adPresenterStr, AdProvider[] adProviders) {
        super(context, adPresenterStr, adProviders);
    }

    /**
     * Holds only the callback created for the provider set up most recently; each
     * setAdProviderCallback call replaces it.
     */
    public InterstitialAdProviderCallback mCallback;

    @Override
    public void destroy(Context context) {
        mCallback = null;

        // Each array entry must be non-null, because destroy is called on every entry without a
        // check.
        AdProvider[] adProviders = mAdProviders;
        if (adProviders != null) {
            for (AdProvider provider : adProviders) {
                provider.destroy(context);
            }
        }

        // Once set, loadAd and doLoadAd return early for the rest of this presenter's life.
        mIsDestroyed = true;

        // 当前广告被销毁，清空innerCallback，不再自动加载下一个provider
        mAdLoadInnerCallback = null;
    }

    @Override
    public boolean setAdProviderCallback(final AdProvider adProvider) {
        if (adProvider instanceof InterstitialAdProvider) {
            mCallback = new InterstitialAdProviderCallback() {
                @Override
                public void onAdFailedToLoad() {
                    gDebug.d(mAdPresenterStr + " failed to load");
                    // Read into a local once so the null check and the call see the same value,
                    // even if destroy clears the field in between.
                    AdLoadInnerCallback adLoadInnerCallback = mAdLoadInnerCallback;
                    if (adLoadInnerCallback != null) {
                        adLoadInnerCallback.tryLoadNextProvider("==> onAdFailedToLoad, try to load next ads");
                    }
                }

                @Override
                public void onAdLoaded() {
                    gDebug.d(mAdPresenterStr + " loaded");
                    // Flags are updated before notifying, so code in onAdLoaded that calls
                    // isLoaded or getLoadedProvider sees the loaded state.
                    mIsLoading = false;
                    mIsLoaded = true;
                    if (mAdCallback != null) {
                        mAdCallback.onAdLoaded(adProvider.getAdType());
                    }
                }

                @Override
                public void onAdClicked() {
                    if (mAdCallback != null) {
                        mAdCallback.onAdClicked();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (mAdCallback != null) {
                        mAdCallback.onAdClosed();
                    }
                }
            };
            BaseAdProvider baseAdProvider = (InterstitialAdProvider) adProvider;
            baseAdProvider.mAdProviderCallback = mCallback;
            // The timeout flag is cleared on each setup so a new attempt on this provider starts
            // fresh.
            baseAdProvider.mIsRequestTimeout = false;
        } else {
            gDebug.d("Unrecognized adProvider, adProvider: " + adProvider);
            // Returning false makes loadAdOfIndex skip this provider and try the next one.
            return false;
        }

        return true;
    }

}
