/*
 * Implements every interstitial callback as an empty method, so a subclass overrides only the
 * events it needs and ignores the rest.
 */
package com.welvelix.common.ad.presenter.callback;

public class InterstitialAdCallbackAdapter implements InterstitialAdCallback {

    @Override
    public void onAdLoaded(String adType) {

    }

    @Override
    public void onAdError() {

    }

    @Override
    public void onAdShown() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdClicked() {

    }
}
