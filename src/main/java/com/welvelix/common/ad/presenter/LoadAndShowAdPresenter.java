/*
 * Loads providers that load first and show later, and answers whether the current one is ready to
 * show. doLoadAd rebinds the provider callback and starts the provider's load. When the provider
 * is not an interstitial provider, it moves to the next one instead. isLoaded asks the loaded
 * provider itself rather than trusting the presenter flag alone.
 */
package com.welvelix.common.ad.presenter;

import android.content.Context;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.presenter.callback.AdCallback;
import com.welvelix.common.ad.provider.AdProvider;
import com.welvelix.common.ad.provider.InterstitialAdProvider;
import com.welvelix.common.ad.provider.LoadAndShowAdProvider;

public abstract class LoadAndShowAdPresenter<PresenterCallback extends AdCallback> extends BaseAdPresenter<PresenterCallback> {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public LoadAndShowAdPresenter(Context context, String adPresenterStr, AdProvider[] adProviders) {
        super(context, adPresenterStr, adProviders);
    }

    @Override
    public void doLoadAd(Context context, AdProvider adsProvider) {
        if (mIsDestroyed) {
            gDebug.w("Presenter is destroyed, cancel loadAd");
            return;
        }

        if (adsProvider instanceof InterstitialAdProvider) {
            // loadAdOfIndex has already set a callback; this call replaces it with a fresh one and
            // ignores the result.
            setAdProviderCallback(adsProvider);
            adsProvider.loadAd(context);
        } else {
            gDebug.d("adsProvider is not valid: " + adsProvider);

            AdLoadInnerCallback adLoadInnerCallback = mAdLoadInnerCallback;
            if (adLoadInnerCallback != null) {
                // The fallback goes through the inner callback so it keeps the context captured by
                // loadAd.
                adLoadInnerCallback.tryLoadNextProvider("");
            }
        }
    }

    public boolean isLoaded() {
        AdProvider adProvider = getLoadedProvider();

        if (adProvider == null) {
            gDebug.d("No Loaded Provider");
            return false;
        }

        if (adProvider instanceof InterstitialAdProvider) {
            // The presenter flag only says that some provider reported a load; the provider's own
            // isAdLoaded decides whether it is ready now. The cast relies on
            // InterstitialAdProvider being a LoadAndShowAdProvider.
            LoadAndShowAdProvider loadAndShowAdProvider = ((LoadAndShowAdProvider) adProvider);
            return loadAndShowAdProvider.isAdLoaded();
        } else {
            gDebug.d("Unrecognized adProvider. AdProvider: " + adProvider);
            return false;
        }
    }
}
