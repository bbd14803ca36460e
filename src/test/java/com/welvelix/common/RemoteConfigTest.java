/*
 * Exercises the remote config stack against the app's shipped container and Firebase values. It
 * covers first-run values from MainConfigHost, key lookup through RemoteConfigKey with its
 * fallback to shorter keys, and the typed readers for strings, YES/NO booleans, longs, time
 * periods, lists and ranges. It also covers the user-bucket and weight forms of
 * RemoteConfigValueParser. Tests that read the shared controllers first wait until both are ready,
 * because loading finishes asynchronously. The bucket tests build their own
 * BaseRemoteConfigController or parser with a chosen user number, so the picked item is fixed.
 */
package com.welvelix.common;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.welvelix.common.ad.config.AdRemoteConfigController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * The value the ad controller must return for the interstitial key looked up below.
     */
    private static final String UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    // GtmHelper.init loads the container on its own thread, then posts its result to the main looper.
    private static void awaitRemoteConfig() {
        // Both controllers must be ready, because the tests read from each of them.
        waitFor("the remote config", () -> AppRemoteConfigController.getInstance().isReady() && AdRemoteConfigController.getInstance().isReady());
    }

    @Test
    public void startSetsUpRemoteConfigAndFirstRunValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int userRandomNumber = MainConfigHost.getUserRandomNumber(context);
        // The user's number must lie in 0 to 99, the span covered by the bucket bounds used below.
        assertTrue(userRandomNumber >= 0 && userRandomNumber < 100);
        long installTime = MainConfigHost.getFreshInstallTime(context);
        // The install time must be set during start and must not lie in the future.
        assertTrue(installTime > 0 && installTime <= System.currentTimeMillis());
        awaitRemoteConfig();
        assertTrue(GtmHelper.isGtmReady() && FrcHelper.isReady());
        // What UpdateController reads
        assertEquals(1L, AppRemoteConfigController.getInstance().getLong("LatestVersionCode", 0L));
        assertEquals("1.0", AppRemoteConfigController.getInstance().getString("LatestVersionName", null));
        assertEquals("OpenUrl", AppRemoteConfigController.getInstance().getString("LatestVersionUpdateMode", null));
    }

    @Test
    public void typedValuesFromShippedContainerThroughKeyFinder() throws Exception {
        awaitRemoteConfig();
        AdRemoteConfigController ad = AdRemoteConfigController.getInstance();
        // String: trailing segments are dropped until a key exists (ad unit id key as AdRemoteConfigHelper builds it)
        assertEquals(UNIT_ID, ad.getString(new RemoteConfigKey("", new String[]{"", "Admob-Interstitial", "AppExitInterstitial", "Extra"}, null), null));
        // YES/NO boolean with a region postfix that has no key of its own
        assertTrue(ad.getBooleanWithYesOrNo(new RemoteConfigKey("", new String[]{"Enabled", "AppExitInterstitial"}, "US"), false));
        // Long
        assertEquals(1L, AppRemoteConfigController.getInstance().getLong(new RemoteConfigKey(null, new String[]{"LatestVersionCode", "Extra"}, null), 0L));
        // Time period (served by Firebase as FrcEnabledKeys names it)
        assertEquals(60000L, ad.getTimePeriod(new RemoteConfigKey("", new String[]{"Interval", "AppExitInterstitial"}, null), -1L));
        // String list with a [a,b] user bucket: kept for a user inside it, dropped for one outside
        RemoteConfigKey providerListKey = new RemoteConfigKey("", new String[]{"ProviderList", "AppExitInterstitial"}, "US");
        // A separate controller on the ad controller's fetcher lets the test choose the user
        // number that the parser buckets with.
        BaseRemoteConfigController controller = new BaseRemoteConfigController();
        controller.init(ad.mFetcher, new RemoteConfigValueParser(42, ad.mFetcher.getDefaultString()));
        // User 42 lies inside the value's bucket, so the list keeps its single provider.
        assertArrayEquals(new String[]{"Admob-Interstitial"}, controller.getStringArray(providerListKey, null));
        controller.init(ad.mFetcher, new RemoteConfigValueParser(-1, ad.mFetcher.getDefaultString()));
        // User -1 lies in no bucket, so the result is an empty array rather than the null default.
        assertArrayEquals(new String[0], controller.getStringArray(providerListKey, null));
        // Missing keys give the caller's default
        RemoteConfigKey missing = new RemoteConfigKey("", new String[]{"Interval", "NoSuchPlacement"}, null);
        assertEquals("default", ad.getString(missing, "default"));
        assertEquals(7L, ad.getTimePeriod(missing, 7L));
        assertTrue(ad.getBooleanWithYesOrNo(missing, true));
        assertNull(ad.getStringArray(missing, null));
        assertNull(ad.getRange(missing, null));
        // The same default rule holds for the plain string-key overload on the app controller.
        assertEquals(5L, AppRemoteConfigController.getInstance().getLong("NoSuchKey", 5L));

        // Value forms the shipped data does not hold, through the parser the controllers use
        assertEquals("a", new RemoteConfigValueParser(30, "").parseRangeOrWeight("a[0,49]|b[50,99]"));
        // 70 falls in [50,99], which gives b.
        assertEquals("b", new RemoteConfigValueParser(70, "").parseRangeOrWeight("a[0,49]|b[50,99]"));
        // -1 matches no range, so nothing is picked and the result is null.
        assertNull(new RemoteConfigValueParser(-1, "").parseRangeOrWeight("a[0,49]|b[50,99]"));
        RemoteConfigValueParser parser = new RemoteConfigValueParser(30, "");
        // Braces give weights: x has weight 0 and y has weight 3, so y is the only item that can
        // be drawn, whatever the user number.
        assertEquals("y", parser.parseRangeOrWeight("x{0}|y{3}"));
        // The $$EMPTY$$ marker is read as an empty string.
        assertEquals("", parser.parseRangeOrWeight("$$EMPTY$$"));
        // The name->period form splits into the name and the period in milliseconds, so 30s
        // becomes 30000.
        assertEquals(Pair.create("AppExitInterstitial", 30000L), parser.getKeyTimeValuePair("AppExitInterstitial->30s", null));
        // Without the arrow there is no pair, and the null default comes back.
        assertNull(parser.getKeyTimeValuePair("AppExitInterstitial", null));
    }

    @Test
    public void valuesThatPickNoItemGiveNullOrTheDefault() {
        // The user's number 70 falls in no listed range; no weight is above zero.
        RemoteConfigValueParser parser = new RemoteConfigValueParser(70, "");
        // Both items carry ranges, and 70 lies in neither [0,49] nor [50,59], so no pair is
        // chosen.
        assertNull(parser.getKeyTimeValuePair("A->30s[0,49]|B->60s[50,59]", null));
        assertNull(parser.parseRangeOrWeight("x{0}|y{0}"));
        final String value = "YES[0,9]|NO[10,49]";
        BaseRemoteConfigController controller = new BaseRemoteConfigController();
        // The stub reports every key as existing and always returns the bucketed value, so only
        // the parser decides the result.
        controller.init(new RemoteConfigFetcher() {
            public boolean isReady() { return true; }
            public boolean doesStringKeyExist(String key) { return true; }
            public long getDefaultLong() { return 0; }
            public String getDefaultString() { return ""; }
            public String getString(String key) { return value; }
            public long getLong(String key) { return 0; }
        }, parser);
        // 70 misses both the YES and the NO range, so the caller's default true comes back rather
        // than false.
        assertTrue(controller.getBooleanWithYesOrNo(new RemoteConfigKey("Enabled"), true));
    }

    @Test
    public void gtmFrcFetcherSendsFrcEnabledKeysToFirebase() throws Exception {
        awaitRemoteConfig();
        GtmFrcRemoteConfigFetcher fetcher = new GtmFrcRemoteConfigFetcher();
        // Only the one Firebase-enabled key is routed to Firebase.
        assertEquals(Collections.singleton("Interval_AppExitInterstitial"), fetcher.getFrcKeySet());
        // The fetcher returns 60s where GtmHelper alone does not, which shows the Firebase-enabled
        // key is read through FrcHelper.
        assertEquals("60s", fetcher.getString("Interval_AppExitInterstitial"));
        assertEquals("", GtmHelper.getString("Interval_AppExitInterstitial"));
        assertEquals("", FrcHelper.getString("LatestVersionName"));
        assertTrue(fetcher.doesStringKeyExist("Interval_AppExitInterstitial") && fetcher.doesStringKeyExist("LatestVersionName"));
        assertFalse(fetcher.doesStringKeyExist("NoSuchKey"));
        // In FRC test mode Firebase is asked for the "test_" keys, which the app does not ship
        FrcHelper.mIsTestMode = true;
        try {
            assertFalse(fetcher.doesStringKeyExist("Interval_AppExitInterstitial"));
        } finally {
            // mIsTestMode is static, so the finally block resets it and later tests use the real
            // keys.
            FrcHelper.mIsTestMode = false;
        }
    }

    @Test
    public void refreshCallsOnRefreshOnce() throws Exception {
        // Installed before the main looper runs, so the start's own deliveries are counted here too
        final int[] gtmRefreshes = {0};
        final int[] frcRefreshes = {0};
        // The app's callbacks are saved so they can be restored. The GTM wrapper still forwards
        // onReady, so the app's own ready handling runs.
        final GtmHelper.GtmHelperCallback appGtmCallback = GtmHelper.gCallback;
        final FrcHelper.FrcHelperCallback appFrcCallback = FrcHelper.gCallback;
        GtmHelper.gCallback = new GtmHelper.GtmHelperCallback() {
            @Override
            public void onReady() {
                appGtmCallback.onReady();
            }

            @Override
            public void onRefresh() {
                gtmRefreshes[0]++;
            }
        };
        // The FRC callback has a single method, so the lambda only counts refreshes.
        FrcHelper.gCallback = () -> frcRefreshes[0]++;
        try {
            // The start produces exactly one refresh from each source before either explicit
            // refresh.
            waitFor("the start's refreshes", () -> gtmRefreshes[0] == 1 && frcRefreshes[0] == 1);
            GtmHelper.refresh();
            // Idling delivers the posted refresh. A count of 2 shows that one refresh call causes
            // exactly one onRefresh.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, gtmRefreshes[0]);
            FrcHelper.firebaseRemoteFetchAndActivate();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, frcRefreshes[0]);
        } finally {
            // Restoring the statics keeps the counting callbacks out of later tests.
            GtmHelper.gCallback = appGtmCallback;
            FrcHelper.gCallback = appFrcCallback;
        }
    }
}
