package com.welvelix.common.ad;

import android.text.TextUtils;
import android.util.Pair;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.config.AdConfigController;

import dev.seltadex.apps.anexplorer.ads.FEAdConfigDataProvider;
import dev.seltadex.apps.anexplorer.common.MainConfigHost;

import java.util.List;

public class AdShowPolicyHelper {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public static boolean shouldShow(String str) {
        ThLog thLog;
        String str2;
        boolean z = true;
        if (TextUtils.isEmpty(str)) {
            gDebug.d("Ad is disabled, adPresenterStr is empty");
            return false;
        }
        AdConfigController instance = AdConfigController.getInstance();
        if (instance.shouldAlwaysShowAd()) {
            thLog = gDebug;
            thLog.d("Ad is enabled, shouldAlwaysShow, adPresenterStr: " + str);
            return true;
        }
        if (instance.shouldNeverShowAd()) {
            thLog = gDebug;
            thLog.d("Ad is disabled, shouldNeverShow, adPresenterStr: " + str);
            return false;
        }
        instance.checkDataProvider();
        FEAdConfigDataProvider dataProvider = (FEAdConfigDataProvider) instance.mDataProvider;
        boolean isPresenterEnabled = AdRemoteConfigHelper.isPresenterEnabled(str, dataProvider.getRegion(), false,
                dataProvider.getUserRandomNumber());
        if (!isPresenterEnabled) {
            thLog = gDebug;
            thLog.d("Ad is disabled, adPresenterStr: " + str);
            return false;
        }

        // Skip showing within the delay time since fresh install
        instance = AdConfigController.getInstance();
        instance.checkDataProvider();
        long delayTime = instance.mDataProvider.getShowAdsDelayTimeSinceFreshInstall(str);
        if (delayTime > 0) {
            long currentTime = System.currentTimeMillis();
            AdConfigController instance2 = AdConfigController.getInstance();
            instance2.checkDataProvider();
            long freshInstallTime = MainConfigHost.getFreshInstallTime(((FEAdConfigDataProvider) instance2.mDataProvider).mAppContext);
            if (currentTime >= freshInstallTime && currentTime - freshInstallTime < delayTime) {
                thLog = gDebug;
                thLog.d("" + str + ") is within the delay time, skip showing, delayInSeconds=" + delayTime);
                return false;
            }
        }

        // Skip showing within the interval since this ad was last shown
        AdConfigController instance3 = AdConfigController.getInstance();
        instance3.checkDataProvider();
        long showAdsInterval = instance3.mDataProvider.getShowAdsInterval(str);
        long lastShowTime = AdConfigController.getInstance().getAdLastShowTime(str);
        long elapsed = System.currentTimeMillis() - lastShowTime;
        if (showAdsInterval > 0 && elapsed > 0 && elapsed < showAdsInterval) {
            thLog = gDebug;
            thLog.d("" + str + ") is within the ads internal limitation(" + showAdsInterval + ")");
            return false;
        }

        List<Pair<String, Long>> minShowIntervalOfTwoAds = AdRemoteConfigHelper.getAdShowIntervalOfTwoAds(str);
        if (minShowIntervalOfTwoAds != null && minShowIntervalOfTwoAds.size() > 0) {
            for (Pair<String, Long> pair : minShowIntervalOfTwoAds) {
                str2 = (String) pair.first;
                long longValue = ((Long) pair.second).longValue();
                long otherLastShowTime = AdConfigController.getInstance().getAdLastShowTime(str2);
                if (otherLastShowTime <= 0) {
                    thLog = gDebug;
                    thLog.d("No last show time of " + str2 + ", return true for shouldShowByIntervalOfTwoAds");
                    continue;
                }
                long j = System.currentTimeMillis() - otherLastShowTime;
                if (j < 0 || j < longValue) {
                    thLog = gDebug;
                    thLog.d("The show interval " + j + " between " + str + " and " + str2
                            + " is less than min interval of two ads " + longValue);
                    z = false;
                    break;
                }
                thLog = gDebug;
                thLog.d("The show interval " + j + " between " + str + " and " + str2
                        + " is larger than min interval of two ads " + longValue);
            }
            gDebug.d("Should show ad by interval: " + z);
            return z;
        }
        gDebug.d("No interval of two ads for " + str);
        return z;
    }
}
