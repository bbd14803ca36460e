/*
 * Adds the close event of an interstitial ad to the common ad callbacks.
 */
package com.welvelix.common.ad.provider.eventreporter;

public interface InterstitialAdEventReporter extends AdEventReporter {
    void onAdClosed();
}
