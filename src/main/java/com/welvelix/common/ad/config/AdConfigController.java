package com.welvelix.common.ad.config;

import android.content.Context;
import android.content.SharedPreferences;

import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The controller class for ad config
 */
public class AdConfigController {

    public static AdConfigController gInstance;

    public BaseAdConfigDataProvider mDataProvider;

    public static AdConfigController getInstance() {
        if (gInstance == null) {
            synchronized (AdConfigController.class) {
                if (gInstance == null) {
                    gInstance = new AdConfigController();
                }
            }
        }
        return gInstance;
    }

    public final void checkDataProvider() {
        if (mDataProvider == null) {
            throw new IllegalStateException("DataProvider must be set first");
        }
    }

    /**
     * Get the last show ads time of a given ad unit id
     *
     * @return The milliseconds of the last show ads time
     */
    public long getAdLastShowTime(String adUnitId) {
        checkDataProvider();
        String key = "ad_last_show_time_" + adUnitId;
        SharedPreferences sharedPreferences = mDataProvider.mAppContext.getSharedPreferences("ad_config", Context.MODE_PRIVATE);
        return sharedPreferences != null ? sharedPreferences.getLong(key, 0L) : 0L;
    }

    public final String getCurrentDate() {
        DateFormat dateFormat = new SimpleDateFormat("", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Get the region info
     *
     * @return The region info from the data provider.
     * If the data provider has not been set, an IllegalStateException is thrown.
     */
    public String getRegion() {
        checkDataProvider();
        return mDataProvider.getRegion();
    }

    /**
     * Check if an ad vendor is enabled.
     *
     * @param adVendorName The ad vendor name
     * @return True means the ad vendor is enabled.
     */
    public boolean isAdVendorEnabled(String adVendorName) {
        checkDataProvider();
        return AdConfigHost.isAdVendorEnabled(mDataProvider.mAppContext, adVendorName);
    }

    /**
     * The first condition that decides if an ad should be show.
     *
     * @return The data provider's answer: true means an ad should never be shown.
     * @see #shouldAlwaysShowAd()
     */
    public boolean shouldNeverShowAd() {
        checkDataProvider();
        return mDataProvider.shouldNeverShowAd();
    }

    /**
     * Check if an ad should always be shown.
     *
     * @see #shouldNeverShowAd()
     */
    public boolean shouldAlwaysShowAd() {
        checkDataProvider();
        return MainConfigHost.getAlwaysShowAdsEnabled(mDataProvider.mAppContext);
    }
}
