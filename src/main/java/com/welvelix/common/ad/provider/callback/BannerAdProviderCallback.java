package com.welvelix.common.ad.provider.callback;

/**
 * AdProvider回调
 */
public interface BannerAdProviderCallback extends AdProviderCallback {
    /**
     * 广告被点击时调用
     */
    void onAdClicked();

    /**
     * 当广告被加载时调用
     */
    void onAdLoaded();
}
