/*
 * Decides whether an ad presenter may show an ad now by running a fixed sequence of checks,
 * stopping at the first one that decides. The global always and never switches from
 * AdConfigController come first. Then come the remote-config enable check using the data
 * provider's region and user random number, a delay after fresh install, a per-presenter repeat
 * interval, and finally minimum gaps since other presenters last showed. Time checks compare
 * System.currentTimeMillis with stored millisecond timestamps. The data provider must be an
 * FEAdConfigDataProvider, because it is cast to that type.
 */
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

    public static boolean shouldShow(String adPresenterStr) {
        String otherAdPresenterStr;
        boolean shouldShowByInterval = true;
        if (TextUtils.isEmpty(adPresenterStr)) {
            gDebug.d("Ad is disabled, adPresenterStr is empty");
            return false;
        }
        AdConfigController instance = AdConfigController.getInstance();
        // Always-show is tested before never-show, so if both are set the ad is shown.
        if (instance.shouldAlwaysShowAd()) {
            gDebug.d("Ad is enabled, shouldAlwaysShow, adPresenterStr: " + adPresenterStr);
            return true;
        }
        if (instance.shouldNeverShowAd()) {
            gDebug.d("Ad is disabled, shouldNeverShow, adPresenterStr: " + adPresenterStr);
            return false;
        }
        // checkDataProvider is called before each read of mDataProvider in this method.
        instance.checkDataProvider();
        FEAdConfigDataProvider dataProvider = (FEAdConfigDataProvider) instance.mDataProvider;
        // The enable check defaults to false, so a presenter whose setting is absent is not shown.
        boolean isPresenterEnabled = AdRemoteConfigHelper.isPresenterEnabled(adPresenterStr, dataProvider.getRegion(), false,
                dataProvider.getUserRandomNumber());
        if (!isPresenterEnabled) {
            gDebug.d("Ad is disabled, adPresenterStr: " + adPresenterStr);
            return false;
        }

        // Skip showing within the delay time since fresh install
        instance = AdConfigController.getInstance();
        instance.checkDataProvider();
        long delayTime = instance.mDataProvider.getShowAdsDelayTimeSinceFreshInstall(adPresenterStr);
        // A delay of zero or less disables this check, and a clock earlier than the install time
        // also passes it. Example: with a delay of 86400000 ms, an install 3600000 ms ago blocks
        // the ad, while one 90000000 ms ago allows it.
        if (delayTime > 0) {
            long currentTime = System.currentTimeMillis();
            AdConfigController installTimeConfig = AdConfigController.getInstance();
            installTimeConfig.checkDataProvider();
            long freshInstallTime = MainConfigHost.getFreshInstallTime(installTimeConfig.mDataProvider.mAppContext);
            if (currentTime >= freshInstallTime && currentTime - freshInstallTime < delayTime) {
                gDebug.d("" + adPresenterStr + ") is within the delay time, skip showing, delayInSeconds=" + delayTime);
                return false;
            }
        }

        // Skip showing within the interval since this ad was last shown
        AdConfigController intervalConfig = AdConfigController.getInstance();
        intervalConfig.checkDataProvider();
        long showAdsInterval = intervalConfig.mDataProvider.getShowAdsInterval(adPresenterStr);
        long lastShowTime = AdConfigController.getInstance().getAdLastShowTime(adPresenterStr);
        long elapsed = System.currentTimeMillis() - lastShowTime;
        // Example: with an interval of 60000 ms and a last show 20000 ms ago, the result is false.
        // A non-positive elapsed time, such as after the clock is set back, does not block.
        if (showAdsInterval > 0 && elapsed > 0 && elapsed < showAdsInterval) {
            gDebug.d("" + adPresenterStr + ") is within the ads internal limitation(" + showAdsInterval + ")");
            return false;
        }

        List<Pair<String, Long>> minShowIntervalOfTwoAds = AdRemoteConfigHelper.getAdShowIntervalOfTwoAds(adPresenterStr);
        // Each pair names another presenter and the least time that must have passed since it
        // showed. Presenters with no recorded show time (0 or less) are skipped. The first one
        // shown too recently, or with a show time in the future, makes the result false. Example:
        // a minimum of 30000 ms with the other presenter shown 10000 ms ago blocks this ad.
        if (minShowIntervalOfTwoAds != null && minShowIntervalOfTwoAds.size() > 0) {
            for (Pair<String, Long> pair : minShowIntervalOfTwoAds) {
                otherAdPresenterStr = pair.first;
                long minInterval = pair.second;
                long otherLastShowTime = AdConfigController.getInstance().getAdLastShowTime(otherAdPresenterStr);
                if (otherLastShowTime <= 0) {
                    gDebug.d("No last show time of " + otherAdPresenterStr + ", return true for shouldShowByIntervalOfTwoAds");
                    continue;
                }
                long interval = System.currentTimeMillis() - otherLastShowTime;
                if (interval < 0 || interval < minInterval) {
                    gDebug.d("The show interval " + interval + " between " + adPresenterStr + " and " + otherAdPresenterStr
                            + " is less than min interval of two ads " + minInterval);
                    shouldShowByInterval = false;
                    break;
                }
                gDebug.d("The show interval " + interval + " between " + adPresenterStr + " and " + otherAdPresenterStr
                        + " is larger than min interval of two ads " + minInterval);
            }
            gDebug.d("Should show ad by interval: " + shouldShowByInterval);
            return shouldShowByInterval;
        }
        gDebug.d("No interval of two ads for " + adPresenterStr);
        // A null or empty pair list leaves the result true.
        return shouldShowByInterval;
    }
}
