package com.welvelix.common.ad.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvelix.common.ad.model.AdProviderEntity;

/**
 * The base class for all ad config data providers, used to get some info and config infos information
 */
public abstract class BaseAdConfigDataProvider {
    public Context mAppContext;

    public BaseAdConfigDataProvider(Context context) {
        mAppContext = context;
    }

    public abstract String getAdUnitId(String adVendorName, AdProviderEntity adProviderEntity);

    public abstract String getAdInitInfo(String adVendorName);

    public abstract AdSize getAdSize(String adVendorName, AdProviderEntity providerEntity);

    /**
     * Get the ad show time interval from the previous show time on a given ad unit id.
     *
     * @return The milliseconds of the ad show time interval
     */
    public abstract long getShowAdsInterval(String adUnitId);

    /**
     * Get the delay time for show ads from the date of fresh install if a given ad unit id can be show.
     *
     * @return The timeout millisecond period
     */
    public abstract long getShowAdsDelayTimeSinceFreshInstall(String adUnitId);

    /**
     * Get the timeout period to discard an ad, which is preloaded
     *
     * @return The timeout millisecond period
     */
    public abstract long getPreloadTimeoutPeriod(AdProviderEntity adProviderEntity);

    /**
     * Get the region info
     */
    public abstract String getRegion();

    /**
     * Indicates if the environment is suitable for showing ad.
     *
     * @return If true, an ad should never be show.
     */
    public abstract boolean shouldNeverShowAd();

    public int getAdShowTimesToday(String adUnitId) {
        String key = "ad_show_times_" + adUnitId;
        SharedPreferences sharedPref = mAppContext.getSharedPreferences("ad_config", Context.MODE_PRIVATE);
        if(sharedPref != null) {
            return sharedPref.getInt(key, 0);
        }
        return 0;
    }

    public boolean setAdShowTimesToday(String adUnitId, int times) {
        String key = "ad_show_times_" + adUnitId;
        SharedPreferences.Editor editor = AdConfigHost.createPreferenceEditor(mAppContext);
        if (editor == null) {
            return false;
        }
        editor.putInt(key, times);
        return editor.commit();
    }
}
