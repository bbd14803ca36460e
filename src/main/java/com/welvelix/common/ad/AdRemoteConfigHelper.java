/*
 * Reads ad settings from the remote config controller, building each key from a setting name, a
 * presenter, vendor or provider string and, for some settings, a region. Most methods delegate to
 * the controller's typed getters with a caller default. getAdShowIntervalOfTwoAds and the
 * percentage step of getProviderList instead read the raw string through the controller's key
 * finder, fetcher and value parser. isPresenterEnabled and getProviderList compare a per-user
 * random number with configured ranges, so a presenter or provider can be turned on for only part
 * of the users; getProviderList also applies a percentage check through
 * RemoteConfigController.hitOrNotByPercentage.
 */
package com.welvelix.common.ad;

import android.text.TextUtils;
import android.util.Pair;

import com.welvelix.common.BaseRemoteConfigController;
import com.welvelix.common.RemoteConfigController;
import com.welvelix.common.RemoteConfigKey;
import com.welvelix.common.RemoteConfigValueParser;
import com.welvelix.common.ThLog;
import com.welvelix.common.ad.config.AdRemoteConfigController;
import com.welvelix.common.ad.config.AdSize;
import com.welvelix.common.ad.model.AdProviderEntity;

import java.util.ArrayList;
import java.util.List;

public class AdRemoteConfigHelper {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    /**
     * Two-stage check. The Enabled flag is read as a yes/no boolean with the region as passed,
     * falling back to defaultValue. Only if it is on is EnabledRange read, this time with the
     * region upper-cased and null kept as null. No range means enabled; otherwise userRandomNumber
     * must lie inside it, both ends inclusive. Example: range (10, 50) enables users 10 through 50
     * and rejects 9 and 51.
     */
    public static boolean isPresenterEnabled(String adPresenterStr, String region, boolean defaultValue, int userRandomNumber) {
        String upperCase;
        boolean enabled = AdRemoteConfigController.getInstance().getBooleanWithYesOrNo(new RemoteConfigKey("", new String[]{"Enabled", adPresenterStr}, region), defaultValue);
        gDebug.d("Check if " + adPresenterStr + " is enabled");
        if (enabled) {
            gDebug.d("User Random Number is: " + userRandomNumber);
            String[] segments = new String[2];
            segments[0] = "" + "EnabledRange";
            segments[1] = adPresenterStr;
            if (region != null) {
                upperCase = region.toUpperCase();
            } else {
                upperCase = null;
            }
            // The null default means a missing or unreadable range counts as no restriction, so
            // the presenter stays enabled.
            Pair<Integer, Integer> range = AdRemoteConfigController.getInstance().getRange(new RemoteConfigKey("", segments, upperCase), null);
            if (range == null) {
                gDebug.d("Is Enabled, " + adPresenterStr);
                return true;
            } else if (userRandomNumber < range.first || userRandomNumber > range.second) {
                gDebug.d("Random number is not in range(" + range.first + ", " + range.second + "), don't enable " + adPresenterStr);
                return false;
            } else {
                gDebug.d("Random number is in range(" + range.first + ", " + range.second + "), enable " + adPresenterStr);
                return true;
            }
        }
        gDebug.d(adPresenterStr + " is not enabled");
        return false;
    }

    /**
     * Raw initialization string for an ad vendor plus an extra key segment; no region is used and
     * the default is null.
     */
    public static String getAdInitInfo(String adVendor, String extraKeySegment) {
        return AdRemoteConfigController.getInstance().getString(new RemoteConfigKey("", new String[]{"AdInitInfo", adVendor, extraKeySegment}, null), null);
    }

    /**
     * Delay after a fresh install before this presenter may show ads, read as a time period with
     * no region; defaultValue is used when the setting is absent.
     */
    public static long getShowAdsDelayTimeSinceFreshInstall(String adPresenterStr, long defaultValue) {
        return AdRemoteConfigController.getInstance().getTimePeriod(new RemoteConfigKey("", new String[]{"DelaySinceFreshInstall", adPresenterStr}, null), defaultValue);
    }

    /**
     * Minimum time between two showings of the same presenter, looked up the same way as the
     * fresh-install delay.
     */
    public static long getShowAdsInterval(String adPresenterStr, long defaultValue) {
        return AdRemoteConfigController.getInstance().getTimePeriod(new RemoteConfigKey("", new String[]{"Interval", adPresenterStr}, null), defaultValue);
    }

    /**
     * Returns pairs of another presenter key and a minimum time that must pass since that
     * presenter last showed. The result is null when the controller is not ready, no key string
     * matches, or the parser treats the value as its default string. Otherwise it is a list,
     * possibly empty, with one entry per part that parses as a key/time pair, in config order;
     * parts that fail to parse are skipped.
     */
    public static List<Pair<String, Long>> getAdShowIntervalOfTwoAds(String adPresenterStr) {
        RemoteConfigKey remoteConfigKey = new RemoteConfigKey("", new String[]{"IntervalOfTwoAds", adPresenterStr}, null);
        BaseRemoteConfigController instance = AdRemoteConfigController.getInstance();
        List<Pair<String, Long>> arrayList = null;
        if (instance.isReady()) {
            String keyStr = instance.mKeyFinder.findProperKeyStr(remoteConfigKey);
            if (TextUtils.isEmpty(keyStr)) {
                BaseRemoteConfigController.gDebug.d("KeyStr is empty");
            } else {
                String string = instance.mFetcher.getString(keyStr);
                RemoteConfigValueParser remoteConfigValueParser = instance.mValueParser;
                if (!remoteConfigValueParser.isDefaultString(string)) {
                    string = string.trim();
                    arrayList = new ArrayList<>();
                    // Without a bar, the whole trimmed value is parsed as a single pair; with
                    // bars, each segment between them is parsed on its own, so 'A|B' yields up to
                    // two entries.
                    if (string.contains("|")) {
                        String[] split = string.split("\\|");
                        for (String part : split) {
                            Pair<String, Long> keyTimeValuePair = remoteConfigValueParser.getKeyTimeValuePair(part, null);
                            if (keyTimeValuePair != null) {
                                arrayList.add(keyTimeValuePair);
                            }
                        }
                    } else {
                        Pair<String, Long> keyTimeValuePair = remoteConfigValueParser.getKeyTimeValuePair(string, null);
                        if (keyTimeValuePair != null) {
                            arrayList.add(keyTimeValuePair);
                        }
                    }
                }
            }
        } else {
            BaseRemoteConfigController.gDebug.w("getKeyTimeValuePair. RemoteConfigController is not ready, return default. Key: " + remoteConfigKey);
        }
        return arrayList;
    }

    /**
     * The region goes into the key as given, not upper-cased as in isPresenterEnabled.
     */
    public static boolean isAdResourcePreloadEnabled(String adPresenterStr, String region, boolean defaultValue) {
        return AdRemoteConfigController.getInstance().getBooleanWithYesOrNo(new RemoteConfigKey("", new String[]{"AdResourcePreloadEnabled", adPresenterStr}, region), defaultValue);
    }

    /**
     * Parses the configured value as 'width,height' integers, trimming each part. Example: '320,
     * 50' gives AdSize(320, 50), and '320,50,1' also gives (320, 50) because only the first two
     * parts are read. An empty value, fewer than two parts, or a non-integer part such as
     * 'auto,50' returns null; the number error is logged rather than thrown. The key uses the
     * provider's raw string.
     */
    public static AdSize getAdSize(String adPresenterStr, AdProviderEntity adProviderEntity, String extraKeySegment) {
        String string = AdRemoteConfigController.getInstance().getString(new RemoteConfigKey("", new String[]{"AdSize", adProviderEntity.mRawProviderStr, adPresenterStr, extraKeySegment}, null), null);
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        String[] split = string.split(",");
        if (split.length < 2) {
            gDebug.w("AdSize string is invalid:" + string);
            return null;
        }
        try {
            return new AdSize(Integer.valueOf(split[0].trim()), Integer.valueOf(split[1].trim()));
        } catch (Exception e) {
            gDebug.e(e);
            return null;
        }
    }

    /**
     * Ad unit id keyed by the provider's raw string, the presenter and the extra segment, with no
     * region and null as default.
     */
    public static String getAdUnitId(String adPresenterStr, AdProviderEntity adProviderEntity, String extraKeySegment) {
        return AdRemoteConfigController.getInstance().getString(new RemoteConfigKey("", new String[]{"", adProviderEntity.mRawProviderStr, adPresenterStr, extraKeySegment}, null), null);
    }

    /**
     * Request timeout for a vendor; the region goes into the key unchanged.
     */
    public static long getAdRequestTimeoutInMs(String adVendor, String region, long defaultValue) {
        return AdRemoteConfigController.getInstance().getTimePeriod(new RemoteConfigKey("", new String[]{"AdRequestTimeoutTime", adVendor}, region), defaultValue);
    }

    /**
     * Keyed by mProviderStr, unlike getAdSize and getAdUnitId, which use mRawProviderStr.
     */
    public static long getPreloadTimeoutPeriod(AdProviderEntity adProviderEntity, long defaultValue) {
        return AdRemoteConfigController.getInstance().getTimePeriod(new RemoteConfigKey("", new String[]{"PreloadTimeoutPeriod", adProviderEntity.mProviderStr}, null), defaultValue);
    }

    /**
     * Builds the provider list for a presenter from the ProviderList array, read with the region
     * upper-cased. A null array and an empty array both return null. Each provider then passes two
     * filters: its ProviderRange must be absent or contain userRandomNumber (inclusive), and if a
     * positive ProviderPercentage is configured, hitOrNotByPercentage must return true. Kept
     * providers become AdProviderEntity objects in config order; if every provider is dropped, the
     * result is an empty array, not null.
     */
    public static AdProviderEntity[] getProviderList(String adPresenterStr, String region, int userRandomNumber) {
        RemoteConfigKey remoteConfigKey;
        String upperCase;
        Pair<Integer, Integer> range;
        List<AdProviderEntity> arrayList;
        String keyPrefix = "";
        String[] segments = new String[2];
        segments[0] = keyPrefix + "ProviderList";
        segments[1] = adPresenterStr;
        if (region != null) {
            upperCase = region.toUpperCase();
        } else {
            upperCase = null;
        }
        String[] stringArray = AdRemoteConfigController.getInstance().getStringArray(new RemoteConfigKey("", segments, upperCase), null);
        if (stringArray == null) {
            return null;
        }
        if (stringArray.length > 0) {
            arrayList = new ArrayList<>();
            gDebug.d("Get providers for " + adPresenterStr);
            gDebug.d("User Random Number is: " + userRandomNumber);
            for (String providerStr : stringArray) {
                if (region != null) {
                    upperCase = region.toUpperCase();
                } else {
                    upperCase = null;
                }
                range = AdRemoteConfigController.getInstance().getRange(new RemoteConfigKey("", new String[]{keyPrefix + "ProviderRange", providerStr, adPresenterStr}, upperCase), null);
                // Example: range (0, 49) keeps the provider for user numbers 0 to 49 and drops it
                // for 50.
                if (range == null || (userRandomNumber >= range.first && userRandomNumber <= range.second)) {
                    // -1 means no percentage. It stays -1 when the controller is not ready, no key
                    // matches, the value is the default string, or the value cannot be parsed.
                    float percentage = -1.0f;
                    if (region != null) {
                        upperCase = region.toUpperCase();
                    } else {
                        upperCase = null;
                    }
                    remoteConfigKey = new RemoteConfigKey("", new String[]{keyPrefix + "ProviderPercentage", providerStr, adPresenterStr}, upperCase);
                    BaseRemoteConfigController instance = AdRemoteConfigController.getInstance();
                    if (!instance.isReady()) {
                        BaseRemoteConfigController.gDebug.w("getPercentage. RemoteConfigController is not ready, return default. Key: "
                                + remoteConfigKey + ", defaultValue:" + -1.0f);
                    } else {
                        String keyStr = instance.mKeyFinder.findProperKeyStr(remoteConfigKey);
                        if (TextUtils.isEmpty(keyStr)) {
                            BaseRemoteConfigController.gDebug.d("KeyStr is empty");
                        } else {
                            String string = instance.mFetcher.getString(keyStr);
                            RemoteConfigValueParser remoteConfigValueParser = instance.mValueParser;
                            if (!remoteConfigValueParser.isDefaultString(string)) {
                                String percentageStr = remoteConfigValueParser.parseRangeOrWeight(string.trim());
                                // Only a value that ends in '%' and has at least one character
                                // before it is accepted. Example: '30%' becomes 30.0, while '30'
                                // or '%' is logged and leaves -1.
                                if (percentageStr != null && percentageStr.endsWith("%") && percentageStr.length() > 1) {
                                    try {
                                        percentage = Float.valueOf(percentageStr.substring(0, percentageStr.length() - 1));
                                    } catch (NumberFormatException e) {
                                        RemoteConfigValueParser.gDebug.e(e);
                                    }
                                } else {
                                    RemoteConfigValueParser.gDebug.e("Percentage string is in wrong format: " + percentageStr
                                            + ", return default value");
                                }
                            }
                        }
                    }
                    // Zero, negative or missing percentages skip the check, so the provider is
                    // kept. A positive percentage keeps it only when hitOrNotByPercentage returns
                    // true.
                    if (percentage > 0.0f) {
                        gDebug.d("Get percentage for " + percentage + ": " + percentage + "%");
                        if (!RemoteConfigController.hitOrNotByPercentage(percentage)) {
                            gDebug.d("Drop provider " + providerStr);
                            continue;
                        }
                    }
                    gDebug.d("Add provider:" + providerStr);
                    arrayList.add(new AdProviderEntity(providerStr));
                } else {
                    gDebug.d("Random number is not in range(" + range.first + ", " + range.second + "), drop provider " + providerStr);
                }
            }
        } else {
            arrayList = null;
        }
        if (arrayList != null) {
            return arrayList.toArray(new AdProviderEntity[0]);
        }
        return null;
    }

    /**
     * Reports the controller's readiness, the same flag getAdShowIntervalOfTwoAds and the
     * percentage step of getProviderList check before reading raw values.
     */
    public static boolean isReady(){
        return AdRemoteConfigController.getInstance().isReady();
    }

    /**
     * Tracking flag for a presenter, read as a yes/no boolean with the region upper-cased;
     * defaultValue covers a missing value.
     */
    public static boolean isTrackAdPresenterEnabled(String adPresenterStr, String region, boolean defaultValue) {
        String upperCase;
        AdRemoteConfigController instance = AdRemoteConfigController.getInstance();
        if(region != null){
            upperCase = region.toUpperCase();
        }else{
            upperCase = null;
        }
        RemoteConfigKey remoteConfigKey = new RemoteConfigKey("", new String[]{"TrackAdPresenterEnabled", adPresenterStr}, upperCase);
        return instance.getBooleanWithYesOrNo(remoteConfigKey, defaultValue);

    }

    /**
     * Same lookup as isTrackAdPresenterEnabled, keyed by vendor instead of presenter.
     */
    public static boolean isTrackAdProviderEnabled(String adVendor, String region, boolean defaultValue) {
        String upperCase;
        AdRemoteConfigController instance = AdRemoteConfigController.getInstance();
        if(region != null){
            upperCase = region.toUpperCase();
        }else{
            upperCase = null;
        }
        RemoteConfigKey remoteConfigKey = new RemoteConfigKey("", new String[]{"TrackAdProviderEnabled", adVendor}, upperCase);
        return instance.getBooleanWithYesOrNo(remoteConfigKey, defaultValue);

    }

    /**
     * Vendor names listed under DisabledVendorList for the upper-cased region, with null as the
     * default.
     */
    public static String[] getDisabledAdVendors(String region) {
        String upperCase;
        if(region != null){
            upperCase = region.toUpperCase();
        }else{
            upperCase=null;
        }
        return AdRemoteConfigController.getInstance().getStringArray(new RemoteConfigKey("", new String[]{"DisabledVendorList"}, upperCase), null);
    }

    /**
     * Maximum show count for a vendor, read as a long; the int default is widened to long.
     */
    public static long getAdMaxShowTimes(String adVendor, String region,int defaultValue) {
        String upperCase;
        if(region != null){
            upperCase = region.toUpperCase();
        }else{
            upperCase=null;
        }
        return AdRemoteConfigController.getInstance().getLong(new RemoteConfigKey("", new String[]{"AdMaxShowTimes",adVendor},upperCase),defaultValue);
    }

}
