/*
 * Creates ad presenters by placement name for the ad framework: an interstitial presenter only for
 * the AppExitInterstitial placement, and never a splash presenter.
 */
package dev.seltadex.apps.anexplorer.ads;

import android.content.Context;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.AdPresenterFactory;
import com.welvelix.common.ad.presenter.InterstitialAdPresenter;
import com.welvelix.common.ad.presenter.SplashAdPresenter;
import com.welvelix.common.ad.provider.AdProvider;

public class FEAdPresenterFactory implements AdPresenterFactory {

    @SuppressWarnings("unused")
    private static final ThLog gDebug = ThLog.fromClass(FEAdPresenterFactory.class);

    @Override
    public InterstitialAdPresenter createInterstitialAdPresenter(Context context, String placementName, AdProvider[] adProviders) {
        // Any other placement name yields null; a null name throws NullPointerException in the
        // string switch.
        switch (placementName) {
            case "AppExitInterstitial":
                return new InterstitialAdPresenter(context, placementName, adProviders);
        }

        return null;
    }

    @Override
    public SplashAdPresenter createSplashAdPresenter(Context context, String placementName, AdProvider[] adProviders) {
        // Null for every placement, whatever providers are passed.
        return null;
    }
}
