/*
 * Supplies ad configuration to the ad framework. Placement-level lookups are delegated to
 * AdRemoteConfigHelper with fixed defaults, the region comes from FEUtil, and the user random
 * number comes from MainConfigHost, the last two using the stored app context. Construction fails
 * unless the remote config helper already reports ready, so it has to be set up before this
 * provider is made.
 */
package dev.seltadex.apps.anexplorer.ads;

import android.content.Context;

import com.welvelix.common.ad.AdRemoteConfigHelper;
import com.welvelix.common.ad.config.AdSize;
import com.welvelix.common.ad.config.BaseAdConfigDataProvider;
import com.welvelix.common.ad.model.AdProviderEntity;

import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.common.MainConfigHost;

public class FEAdConfigDataProvider extends BaseAdConfigDataProvider {

    public FEAdConfigDataProvider(Context context) {
        super(context);

        // The remote config helper must be initialized and ready before this provider is created
        if (!AdRemoteConfigHelper.isReady()) {
            throw new IllegalStateException("GtmHelper.init must be called.");
        }
    }


    @Override
    public String getAdInitInfo(String placementName) {
        // The final argument is the default handed to the helper: null here and for ad size and
        // unit id, 0 for the interval, delay and timeout lookups.
        return AdRemoteConfigHelper.getAdInitInfo(placementName, null);
    }

    @Override
    public AdSize getAdSize(String placementName, AdProviderEntity adProvider) {
        return AdRemoteConfigHelper.getAdSize(placementName, adProvider, null);
    }

    @Override
    public String getRegion() {
        return FEUtil.getRegion(mAppContext);
    }

    @Override
    public String getAdUnitId(String placementName, AdProviderEntity adProvider) {
        return AdRemoteConfigHelper.getAdUnitId(placementName, adProvider, null);
    }

    @Override
    public long getShowAdsInterval(String placementName) {
        return AdRemoteConfigHelper.getShowAdsInterval(placementName, 0);
    }

    @Override
    public long getShowAdsDelayTimeSinceFreshInstall(String placementName) {
        return AdRemoteConfigHelper.getShowAdsDelayTimeSinceFreshInstall(placementName, 0);
    }

    @Override
    public long getPreloadTimeoutPeriod(AdProviderEntity adProvider) {
        return AdRemoteConfigHelper.getPreloadTimeoutPeriod(adProvider, 0L);
    }

    @Override
    public boolean shouldNeverShowAd() {
        // Fixed at false, so this provider never blocks ads on its own.
        return false;
    }

    public int getUserRandomNumber() {
        return MainConfigHost.getUserRandomNumber(mAppContext);
    }

}
