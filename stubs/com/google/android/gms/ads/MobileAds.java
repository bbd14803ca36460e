// Stand-in for Google Mobile Ads' MobileAds (the real SDK is not served here): records the init and the app volume, hands out rewarded video ads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private static boolean gInited;
    private static String gAppId;
    private static float gAppVolume = 1.0f;

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        gAppId = appId;
        gInited = true;
    }

    public static void setAppVolume(float volume) {
        gAppVolume = volume;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
