package com.welvelix.common.ad.presenter;

import android.content.Context;

import com.welvelix.common.ad.presenter.callback.AdCallback;

/**
 * 底层Provider通过mCallback回调将广告的各种事件传递给上层业务逻辑，
 * 业务逻辑通过 mCallback 接口的方法响应广告事件。
 *
 * @param <T> AdPresenter会将子Provider的事件传递到这个Callback
 */
public interface AdPresenter<T extends AdCallback> {
    /**
     * 销毁Presenter，同时需要销毁子Provider
     */
    void destroy(Context context);
}
