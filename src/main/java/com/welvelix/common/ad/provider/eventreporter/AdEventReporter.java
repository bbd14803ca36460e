/*
 * Callbacks a provider receives over an SDK ad's life, from loading through impression and click.
 */
package com.welvelix.common.ad.provider.eventreporter;

/**
 * Reports the events of a provider's SDK ad to the provider.
 */
public interface AdEventReporter {
    void onAdLoading();

    void onAdLoaded();

    void onAdFailedToLoad(String errorMsg);

    void onAdImpression();

    void onAdClicked();

    // Only ads shown on request (interstitial, rewarded video) report it
    default void onAdShown() {
    }
}
