// Stand-in for Facebook Audience Network's RewardedVideoAdListener (the real SDK is not served here): adds the completed and closed callbacks.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
