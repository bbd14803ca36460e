/*
 * Base callback for ad providers; every subtype inherits the load-failure notification.
 */
package com.welvelix.common.ad.provider.callback;

public interface AdProviderCallback {
    void onAdFailedToLoad();
}
