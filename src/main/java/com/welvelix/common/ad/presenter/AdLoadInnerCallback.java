package com.welvelix.common.ad.presenter;

public interface AdLoadInnerCallback {
    // 输出日志并尝试加载下一个provider
    void tryLoadNextProvider(String message);
}
