/*
 * Follows the ad flow when the app is left and when it starts, with ad state reset before and
 * after each test. The exit tests open the main screen, wait for the ads to init, and press back,
 * which finishes the main screen and starts ExitingActivity. Whether the exit ad was preloaded
 * decides whether that screen shows it and waits, or finishes at once. The splash tests cover the
 * cold-start splash from a launcher intent, and a splash whose presenter is replaced through the
 * factory so its ad loads and shows immediately. They then check when the splash finishes.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.welvelix.common.ad.AdController;
import com.welvelix.common.ad.AdsFreshStart;
import com.welvelix.common.ad.InterstitialAdController;
import com.welvelix.common.ad.R;
import com.welvelix.common.ad.SplashActivity;
import com.welvelix.common.ad.config.AdConfigController;
import com.welvelix.common.ad.presenter.InterstitialAdPresenter;
import com.welvelix.common.ad.presenter.SplashAdPresenter;
import com.welvelix.common.ad.provider.AdProvider;

import dev.seltadex.apps.anexplorer.ads.FEAdPresenterFactory;
import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsExitTest {
    /**
     * Placement name of the exit interstitial, also handed to the splash as its presenter name.
     */
    private static final String EXIT_AD = "AppExitInterstitial";

    private Application mApp;

    @Before
    public void setUp() {
        // Ad singletons outlive a single test, so they are cleared before and after each one.
        AdsFreshStart.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AdsFreshStart.reset();
    }

    // Back on the main screen: it finishes and starts the exiting screen
    private ActivityController<ExitingActivity> pressBackOnMainScreen(DocumentsActivity main) {
        main.onBackPressed();
        assertTrue(main.isFinishing());
        Intent exitIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ExitingActivity.class.getName(), exitIntent.getComponent().getClassName());
        // The started intent is reused so ExitingActivity sees whatever extras the main screen put
        // on it.
        return Robolectric.buildActivity(ExitingActivity.class, exitIntent).setup();
    }

    @Test
    public void exitAdLoadsAtStartShowsOnBackThenAppCloses() throws Exception {
        // Installed two hours ago, past the shipped delay since a fresh install
        MainConfigHost.setFirstInstallTime(mApp, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
        // The main screen preloads the exit ad once the start has inited the ads
        DocumentsActivity main = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        // Ads init off the main thread. The preload queued after init runs only once the main
        // looper is idled.
        AdsFreshStart.awaitAdsInited();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdController.getInstance().isInterstitialAdLoaded(mApp, EXIT_AD));
        InterstitialAdController interstitials = InterstitialAdController.getInstance(mApp);
        InterstitialAdPresenter presenter = interstitials.mAdPresenterMap.get(EXIT_AD);
        // The ad has finished loading and is no longer in progress.
        assertFalse(presenter.mIsLoading);

        // The exiting screen shows the ad; the stand-in opens and closes it, and the closed ad's presenter is destroyed
        ExitingActivity exiting = pressBackOnMainScreen(main).get();
        assertTrue(exiting.mIsShowingAd);
        // Showing the ad counts one impression today for the provider key and stamps the
        // placement's last show time.
        assertEquals(1, AdConfigController.getInstance().mDataProvider.getAdShowTimesToday("Admob"));
        assertTrue(AdConfigController.getInstance().getAdLastShowTime(EXIT_AD) > 0);
        // Once the ad closes, its presenter is destroyed and dropped from the map of shown
        // presenters.
        assertTrue(presenter.mIsDestroyed);
        assertTrue(interstitials.mShownAdPresenterMap.isEmpty());
        // The exiting screen does not finish as soon as the ad closes; it waits first.
        assertFalse(exiting.isFinishing());
        // No activity of the stand-in covers the exiting screen, so it finishes after its wait: the app is closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(exiting.isFinishing());
    }

    @Test
    public void withoutLoadedExitAdAppClosesAtOnce() throws Exception {
        // A fresh install is within the shipped delay, so no exit ad is loaded
        DocumentsActivity main = Robolectric.buildActivity(DocumentsActivity.class).setup().get();
        AdsFreshStart.awaitAdsInited();
        shadowOf(Looper.getMainLooper()).idle();
        // The install time is left at its default, which is within the fresh-install delay, so the
        // exit ad was never loaded.
        assertFalse(AdController.getInstance().isInterstitialAdLoaded(mApp, EXIT_AD));

        ExitingActivity exiting = pressBackOnMainScreen(main).get();
        assertFalse(exiting.mIsShowingAd);
        // With no ad, the exiting screen finishes straight away and no impression is counted.
        assertTrue(exiting.isFinishing());
        assertEquals(0, AdConfigController.getInstance().mDataProvider.getAdShowTimesToday("Admob"));
    }

    @Test
    public void splashShowsBottomLogoOverMainScreenAtColdStartAndLeaves() throws Exception {
        // A launcher intent marks a cold start, which is what makes the main screen start the
        // splash.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(mApp, DocumentsActivity.class.getName());
        DocumentsActivity main = Robolectric.buildActivity(DocumentsActivity.class, launcher).setup().get();
        Intent splashIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        // With no target class, the splash has nothing to start and simply leaves to reveal the
        // main screen beneath it.
        assertNull(splashIntent.getStringExtra("target_class_name"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        ImageView bottomLogo = splash.findViewById(R.id.iv_splash_bottom);
        assertEquals(View.VISIBLE, bottomLogo.getVisibility());
        assertNotNull(bottomLogo.getDrawable());
        // It leaves on its own (after a short wait if the ads are not inited yet), starting nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());
        // The splash starts nothing, and the main screen stays alive underneath.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void splashLoadsItsAdAndShowsItForTheMinimumTime() throws Exception {
        // Backdated by two hours so the splash is past the fresh-install delay and may load its
        // ad.
        MainConfigHost.setFirstInstallTime(mApp, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
        AdsFreshStart.awaitAdsInited();
        // A splash presenter whose ad loads and is shown at once
        AdController.getInstance().mAdPresenterFactory = new FEAdPresenterFactory() {
            @Override
            public SplashAdPresenter createSplashAdPresenter(Context context, String placementName, AdProvider[] adProviders) {
                return new SplashAdPresenter(context, placementName, adProviders) {
                    @Override
                    public boolean setAdProviderCallback(AdProvider adProvider) {
                        // Reports the callback as attached so loading goes ahead.
                        return true;
                    }

                    @Override
                    public void doLoadAd(Context context, AdProvider adProvider) {
                        // Marks the ad as loaded and fires loaded, then shown, in one step, so
                        // nothing waits on a provider.
                        mIsLoading = false;
                        mIsLoaded = true;
                        mAdCallback.onAdLoaded(adProvider.getAdType());
                        mAdCallback.onAdShown();
                    }

                    @Override
                    public void destroy(Context context) {
                    }
                };
            }
        };
        // Names the placement whose presenter the splash asks the factory for.
        Intent splashIntent = new Intent(mApp, SplashActivity.class).putExtra("ad_presenter_str", EXIT_AD);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // The splash is still up at 2900 ms and finished by 3000 ms, so a shown ad keeps the
        // splash open for about 3 seconds at least.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
    }
}
