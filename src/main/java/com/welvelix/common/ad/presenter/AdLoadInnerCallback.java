/*
 * Hooks that a presenter hands to its provider callbacks for fallback and shown events.
 */
package com.welvelix.common.ad.presenter;

public interface AdLoadInnerCallback {
    // 输出日志并尝试加载下一个provider
    void tryLoadNextProvider(String message);

    // 广告展示后通知上层
    void onAdShown();
}
