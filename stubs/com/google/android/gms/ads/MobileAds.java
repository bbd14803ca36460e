// Stand-in for Google Mobile Ads' MobileAds (the real SDK is not served here): initialize and setAppVolume keep nothing (no ads are served here), hands out rewarded video ads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }

    public static void setAppVolume(float volume) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // Here each call makes a new ad, while the real SDK returns one shared instance.
        return new RewardedVideoAd(context);
    }
}
