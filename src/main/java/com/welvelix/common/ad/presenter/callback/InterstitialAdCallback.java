package com.welvelix.common.ad.presenter.callback;

/**
 * 全屏广告callback
 *
 */
public interface InterstitialAdCallback extends AdCallback {
    /**
     * 广告展示关闭
     */
    void onAdClosed();
}
