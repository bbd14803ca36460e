/*
 * Callbacks a presenter fires to report a successful load with its ad type, a failed load, display
 * and clicks.
 */
package com.welvelix.common.ad.presenter.callback;

public interface AdCallback {
    /**
     * 回调返回本次成功加载的广告类型
     */
    void onAdLoaded(String adType);

    /**
     * 广告未获取成功
     */
    void onAdError();

    /**
     * 广告展示
     */
    void onAdShown();

    /**
     * 广告点击
     */
    void onAdClicked();
}
