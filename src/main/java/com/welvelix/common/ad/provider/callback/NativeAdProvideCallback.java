/*
 * Native ad callbacks: unlike the others, a successful load hands over the loaded NativeAdData.
 */
package com.welvelix.common.ad.provider.callback;

import com.welvelix.common.ad.provider.model.NativeAdData;

/**
 * AdProvider回调
 */
public interface NativeAdProvideCallback extends AdProviderCallback {

    void onAdLoaded(NativeAdData nativeAdData);

    /**
     * 广告被点击时调用
     */
    void onAdClicked();
}
