package com.welvelix.common.ad.provider;

import android.content.Context;

/**
 * 广告加载 Provider 接口
 *
 */
public interface AdProvider {

    /**
     * 获取广告类型
     *
     * @return ad type
     */
    String getAdType();

    /**
     * 加载广告
     *
     * @param context App Context
     */
    void loadAd(final Context context);

    /**
     * 摧毁缓存等资源
     *
     * @param context
     */
    void destroy(final Context context);
}
