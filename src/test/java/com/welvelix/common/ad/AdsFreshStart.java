/*
 * Test helper shared by the ad tests. reset clears the ad stack's static state before and after
 * each test. awaitAdsInited blocks until AdController reports that it has been initialised again.
 */
package com.welvelix.common.ad;

import com.welvelix.common.GtmHelper;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.config.AdConfigHost;

import dev.seltadex.apps.anexplorer.ScreenTesting;

/**
 * Robolectric keeps the app's statics from test to test while each test starts a new
 * DocumentsApplication: reset() gives the ads the statics of a new process, so that the start's
 * remote-config-ready delivery (still queued on the main looper) inits them again.
 */
public final class AdsFreshStart {

    private AdsFreshStart() {
    }

    public static void reset() {
        // Clearing the flag lets GtmHelper's init run again for this test's application.
        GtmHelper.gIsGtmInitialized = false;
        AdController.gInstance = null;
        AdConfigController.gInstance = null;
        InterstitialAdController.gInstance = null;
        // Clearing the cached disabled-vendor list makes it be read from storage again.
        AdConfigHost.gDisabledAdVendors = null;
    }

    // The default container is read on GtmHelper's own thread, then delivered on the main looper
    public static void awaitAdsInited() {
        // Polls until the controller reports initialised, which happens only after that
        // main-looper delivery.
        ScreenTesting.waitFor("the ads' init", () -> AdController.getInstance().isInitialized());
    }
}
