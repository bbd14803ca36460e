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

    public static boolean isPresenterEnabled(String str, String str2, boolean z, int i) {
        String upperCase;
        boolean z2 = AdRemoteConfigController.getInstance().getBooleanWithYesOrNo(new RemoteConfigKey("", new String[]{"Enabled", str}, str2), z);
        ThLog thLog = gDebug;
        thLog.d("Check if " + str + " is enabled");
        if (z2) {
            thLog = gDebug;
            thLog.d("User Random Number is: " + i);
            String[] strArr = new String[2];
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append("EnabledRange");
            strArr[0] = sb.toString();
            strArr[1] = str;
            if (str2 != null) {
                upperCase = str2.toUpperCase();
            } else {
                upperCase = null;
            }
            Pair range = AdRemoteConfigController.getInstance().getRange(new RemoteConfigKey("", strArr, upperCase), null);
            if (range == null) {
                thLog = gDebug;
                thLog.d("Is Enabled, " + str);
                return true;
            } else if (i < ((Integer) range.first).intValue() || i > ((Integer) range.second).intValue()) {
                thLog = gDebug;
                thLog.d("Random number is not in range(" + range.first + ", " + range.second + "), don't enable " + str);
                return false;
            } else {
                thLog = gDebug;
                thLog.d("Random number is in range(" + range.first + ", " + range.second + "), enable " + str);
                return true;
            }
        }
        thLog = gDebug;
        thLog.d(str + " is not enabled");
        return false;
    }

    public static String getAdInitInfo(String str, String str2) {
        String string = AdRemoteConfigController.getInstance().getString(new RemoteConfigKey("", new String[]{"AdInitInfo", str, str2}, null), null);
        return string;
    }

    public static long getShowAdsDelayTimeSinceFreshInstall(String str, long j) {
        return AdRemoteConfigController.getInstance().getTimePeriod(new RemoteConfigKey("", new String[]{"DelaySinceFreshInstall", str}, null), j);
    }

    public static long getShowAdsInterval(String str, long j) {
        return AdRemoteConfigController.getInstance().getTimePeriod(new RemoteConfigKey("", new String[]{"Interval", str}, null), j);
    }

    public static List<Pair<String, Long>> getAdShowIntervalOfTwoAds(String str) {
        RemoteConfigKey remoteConfigKey = new RemoteConfigKey("", new String[]{"IntervalOfTwoAds", str}, null);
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

    public static boolean isAdResourcePreloadEnabled(String str, String str2, boolean z) {
        return AdRemoteConfigController.getInstance().getBooleanWithYesOrNo(new RemoteConfigKey("", new String[]{"AdResourcePreloadEnabled", str}, str2), z);
    }

    public static AdSize getAdSize(String str, AdProviderEntity adProviderEntity, String str2) {
        String string = AdRemoteConfigController.getInstance().getString(new RemoteConfigKey("", new String[]{"AdSize", adProviderEntity.mRawProviderStr, str, str2}, null), null);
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

    public static String getAdUnitId(String str, AdProviderEntity adProviderEntity, String str2) {
        return AdRemoteConfigController.getInstance().getString(new RemoteConfigKey("", new String[]{"", adProviderEntity.mRawProviderStr, str, str2}, null), null);
    }

    public static long getAdRequestTimeoutInMs(String str, String str2, long j) {
        return AdRemoteConfigController.getInstance().getTimePeriod(new RemoteConfigKey("", new String[]{"AdRequestTimeoutTime", str}, str2), j);
    }

    public static long getPreloadTimeoutPeriod(AdProviderEntity adProviderEntity, long j) {
        return AdRemoteConfigController.getInstance().getTimePeriod(new RemoteConfigKey("", new String[]{"PreloadTimeoutPeriod", adProviderEntity.mProviderStr}, null), j);
    }

    public static AdProviderEntity[] getProviderList(String str, String str2, int i) {
        RemoteConfigKey remoteConfigKey;
        String upperCase;
        Pair range;
        List arrayList;
        ThLog thLog;
        StringBuilder sb;
        String str3 = "";
        String[] strArr = new String[2];
        strArr[0] = str3 + "ProviderList";
        strArr[1] = str;
        if (str2 != null) {
            upperCase = str2.toUpperCase();
        } else {
            upperCase = null;
        }
        String[] stringArray = AdRemoteConfigController.getInstance().getStringArray(new RemoteConfigKey("", strArr, upperCase), null);
        if (stringArray == null) {
            return null;
        }
        if (stringArray.length > 0) {
            arrayList = new ArrayList();
            gDebug.d("Get providers for " + str);
            gDebug.d("User Random Number is: " + i);
            for (String str4 : stringArray) {
                if (str2 != null) {
                    upperCase = str2.toUpperCase();
                } else {
                    upperCase = null;
                }
                StringBuilder sb2 = new StringBuilder();
                sb2.append(str3);
                sb2.append("ProviderRange");
                range = AdRemoteConfigController.getInstance().getRange(new RemoteConfigKey("", new String[]{sb2.toString(), str4, str}, upperCase), null);
                if (range == null || (i >= ((Integer) range.first).intValue() && i <= ((Integer) range.second).intValue())) {
                    float percentage = -1.0f;
                    if (str2 != null) {
                        upperCase = str2.toUpperCase();
                    } else {
                        upperCase = null;
                    }
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(str3);
                    sb3.append("ProviderPercentage");
                    remoteConfigKey = new RemoteConfigKey("", new String[]{sb3.toString(), str4, str}, upperCase);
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
                    if (percentage > 0.0f) {
                        thLog = gDebug;
                        thLog.d("Get percentage for " + percentage + ": " + percentage + "%");
                        if (!RemoteConfigController.hitOrNotByPercentage(percentage)) {
                            thLog = gDebug;
                            thLog.d("Drop provider " + str4);
                            continue;
                        }
                    }
                    gDebug.d("Add provider:" + str4);
                    arrayList.add(new AdProviderEntity(str4));
                } else {
                    thLog = gDebug;
                    sb = new StringBuilder();
                    sb.append("Random number is not in range(");
                    sb.append(range.first);
                    sb.append(", ");
                    sb.append(range.second);
                    sb.append("), drop provider ");
                    sb.append(str4);
                    thLog.d(sb.toString());
                }
            }
        } else {
            arrayList = null;
        }
        if (arrayList != null) {
            return (AdProviderEntity[]) arrayList.toArray(new AdProviderEntity[0]);
        }
        return null;
    }

    public static boolean isReady(){
        return AdRemoteConfigController.getInstance().isReady();
    }

    public static boolean isTrackAdPresenterEnabled(String str, String str2, boolean z) {
        String upperCase;
        AdRemoteConfigController instance = AdRemoteConfigController.getInstance();
        if(str2 != null){
            upperCase = str2.toUpperCase();
        }else{
            upperCase = null;
        }
        RemoteConfigKey keyStr = new RemoteConfigKey("", new String[]{"TrackAdPresenterEnabled", str}, upperCase);
        return instance.getBooleanWithYesOrNo(keyStr, z);

    }

    public static boolean isTrackAdProviderEnabled(String str, String str2, boolean z) {
        String upperCase;
        AdRemoteConfigController instance = AdRemoteConfigController.getInstance();
        if(str2 != null){
            upperCase = str2.toUpperCase();
        }else{
            upperCase = null;
        }
        RemoteConfigKey keyStr = new RemoteConfigKey("", new String[]{"TrackAdProviderEnabled", str}, upperCase);
        return instance.getBooleanWithYesOrNo(keyStr, z);

    }

    public static String[] getDisabledAdVendors(String str) {
        String upperCase;
        if(str != null){
            upperCase = str.toUpperCase();
        }else{
            upperCase=null;
        }
        return AdRemoteConfigController.getInstance().getStringArray(new RemoteConfigKey("", new String[]{"DisabledVendorList"}, upperCase), null);
    }

    public static long getAdMaxShowTimes(String str, String str2,int defaultValue) {
        String upperCase;
        if(str2 != null){
            upperCase = str2.toUpperCase();
        }else{
            upperCase=null;
        }
        return AdRemoteConfigController.getInstance().getLong(new RemoteConfigKey("", new String[]{"AdMaxShowTimes",str},upperCase),(long)defaultValue);
    }

}
