/*
 * Adds load and click notifications to the base failure callback; interstitial and rewarded
 * callbacks build on it.
 */
package com.welvelix.common.ad.provider.callback;

public interface LoadAndShowAdProviderCallback extends AdProviderCallback {
    void onAdLoaded();

    void onAdClicked();
}
