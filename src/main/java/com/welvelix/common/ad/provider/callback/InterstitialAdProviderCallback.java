/*
 * Adds a close notification to the inherited load, click and failure callbacks.
 */
package com.welvelix.common.ad.provider.callback;

public interface InterstitialAdProviderCallback extends LoadAndShowAdProviderCallback {
    void onAdClosed();
}
