/*
 * Checks the rules that decide whether the AppExitInterstitial placement may show or load an ad,
 * using shipped config values after a fresh ad init. The rules are the delay after first install,
 * the interval since the last show, the per-vendor daily maximum, the stored disabled-vendor list,
 * the always-show override and the data provider's never-show flag. Each rule is set through
 * MainConfigHost, AdConfigHost or the data provider. It is then checked through
 * AdShowPolicyHelper.shouldShow or through the number of providers AdController creates, and set
 * back where the next check needs it.
 */
package com.welvelix.common.ad;

import android.app.Application;
import android.os.Looper;

import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.config.AdConfigHost;
import com.welvelix.common.ad.config.BaseAdConfigDataProvider;

import dev.seltadex.apps.anexplorer.ads.FEAdConfigDataProvider;
import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsShowPolicyTest {
    private static final String EXIT_AD = "AppExitInterstitial";

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        AdsFreshStart.reset();
        mApp = RuntimeEnvironment.getApplication();
        AdsFreshStart.awaitAdsInited();
    }

    @After
    public void tearDown() {
        AdsFreshStart.reset();
    }

    @Test
    public void delayIntervalDailyMaximumAlwaysShowAndDisabledVendor() {
        AdController ads = AdController.getInstance();
        // Within the shipped delay (3600s) since a fresh install no ad is shown, unless always-show is on
        assertFalse(AdShowPolicyHelper.shouldShow(EXIT_AD));
        // always_show_ads overrides the install delay. It is then turned off so the later checks
        // see the real rules.
        MainConfigHost.gConfigProxy.setValue(mApp, "always_show_ads", true);
        assertTrue(AdShowPolicyHelper.shouldShow(EXIT_AD));
        MainConfigHost.gConfigProxy.setValue(mApp, "always_show_ads", false);
        long now = System.currentTimeMillis();
        // 61 minutes is just past the 60-minute (3600 s) delay.
        MainConfigHost.setFirstInstallTime(mApp, now - TimeUnit.MINUTES.toMillis(61));
        assertTrue(AdShowPolicyHelper.shouldShow(EXIT_AD));

        // Within the shipped interval (60s) since the placement was last shown
        AdConfigHost.setValue(mApp, "ad_last_show_time_" + EXIT_AD, now - 30000);
        assertFalse(AdShowPolicyHelper.shouldShow(EXIT_AD));
        AdConfigHost.setValue(mApp, "ad_last_show_time_" + EXIT_AD, now - 61000);
        assertTrue(AdShowPolicyHelper.shouldShow(EXIT_AD));

        // At the shipped daily maximum (10 for Admob) the vendor gives no provider, so nothing loads
        BaseAdConfigDataProvider data = AdConfigController.getInstance().mDataProvider;
        data.setAdShowTimesToday("Admob", 9);
        // 9 shows today is below the maximum of 10, so Admob still gives the placement's single
        // provider.
        assertEquals(1, ads.createAdProviders(mApp, EXIT_AD).length);
        data.setAdShowTimesToday("Admob", 10);
        assertEquals(0, ads.createAdProviders(mApp, EXIT_AD).length);
        // With no provider, the interstitial load reports false.
        assertFalse(ads.loadInterstitialAd(mApp, EXIT_AD));
        // Resetting the count keeps the maximum from hiding the vendor-list checks below.
        data.setAdShowTimesToday("Admob", 0);

        // A vendor on the stored disabled list (read once per process) gives no provider
        AdConfigHost.setValue(mApp, "disabled_vendor_list", "Facebook|Admob");
        // The list is cached in gDisabledAdVendors, so the cache is cleared to make the new stored
        // value take effect.
        AdConfigHost.gDisabledAdVendors = null;
        assertEquals(0, ads.createAdProviders(mApp, EXIT_AD).length);
        AdConfigHost.setValue(mApp, "disabled_vendor_list", "EMPTY_ARRAY");
        AdConfigHost.gDisabledAdVendors = null;
        // EMPTY_ARRAY leaves no vendor disabled, so the provider comes back.
        assertEquals(1, ads.createAdProviders(mApp, EXIT_AD).length);
    }

    @Test
    public void neverShowAllowsNoAdAndARefusedShowKeepsTheLoadedAd() {
        AdController ads = AdController.getInstance();
        // First install is set past the delay, so only the rules under test can refuse.
        MainConfigHost.setFirstInstallTime(mApp, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61));
        // The shipped data provider is kept so it can be put back after the never-show stub.
        BaseAdConfigDataProvider data = AdConfigController.getInstance().mDataProvider;
        // The data provider says ads should never be shown: no ad, presenter or provider, unless always-show is on
        AdConfigController.getInstance().mDataProvider = new FEAdConfigDataProvider(mApp) {
            @Override
            public boolean shouldNeverShowAd() {
                return true;
            }
        };
        assertFalse(AdShowPolicyHelper.shouldShow(EXIT_AD));
        // Never-show also stops a presenter and providers from being made, not just the show
        // check.
        assertNull(ads.createInterstitialAdPresenter(mApp, EXIT_AD));
        assertEquals(0, ads.createAdProviders(mApp, EXIT_AD).length);
        MainConfigHost.gConfigProxy.setValue(mApp, "always_show_ads", true);
        assertTrue(AdShowPolicyHelper.shouldShow(EXIT_AD));
        MainConfigHost.gConfigProxy.setValue(mApp, "always_show_ads", false);

        // A show the interval refuses shows nothing and keeps the loaded ad for later
        AdConfigController.getInstance().mDataProvider = data;
        // With the shipped provider back the load is accepted, and idling delivers the loaded ad.
        assertTrue(ads.loadInterstitialAd(mApp, EXIT_AD));
        shadowOf(Looper.getMainLooper()).idle();
        AdConfigHost.setValue(mApp, "ad_last_show_time_" + EXIT_AD, System.currentTimeMillis() - 30000);
        // The last show was 30 s ago, inside the 60 s interval, so the show is refused and the ad
        // stays loaded.
        assertFalse(ads.showInterstitialAdIfLoaded(mApp, EXIT_AD));
        assertTrue(ads.isInterstitialAdLoaded(mApp, EXIT_AD));
    }
}
