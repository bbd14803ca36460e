/*
 * Extends the load-and-show callbacks with reward and close notifications for rewarded video ads.
 */
package com.welvelix.common.ad.provider.callback;

public interface RewardedVideoAdProviderCallback extends LoadAndShowAdProviderCallback {
    /**
     * 用户得到奖励时回调
     * 比如用户完整的看完了一个视频广告，Activity应该回调这个方法
     */
    void onRewarded();

    /**
     * 广告关闭时回调
     */
    void onAdClosed();
}
