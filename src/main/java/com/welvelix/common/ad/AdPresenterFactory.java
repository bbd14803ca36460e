/*
 * Contract for building interstitial and splash ad presenters for a presenter key, given a context
 * and an array of ad providers.
 */
package com.welvelix.common.ad;

import android.content.Context;

import com.welvelix.common.ad.presenter.InterstitialAdPresenter;
import com.welvelix.common.ad.presenter.SplashAdPresenter;
import com.welvelix.common.ad.provider.AdProvider;

public interface AdPresenterFactory {
    InterstitialAdPresenter createInterstitialAdPresenter(Context context, String adPresenterStr, AdProvider[] adProviders);

    SplashAdPresenter createSplashAdPresenter(Context context, String adPresenterStr, AdProvider[] adProviders);
}
