/*
 * Contract for preloading one ad resource, identified by id and AdResourceType; preload returns
 * nothing, and the outcome reaches the caller only through onSuccess or onFailed of the nested
 * callback interface.
 */
package com.welvelix.common.ad.resourceload;

import androidx.annotation.NonNull;

import com.welvelix.common.ad.config.AdResourceType;

public interface AdResourceLoader {

    interface AdResourcePreloadResultCallback {
        /**
         * 当AdResource预加载成功时，回调这个方法
         */
        void onSuccess(@NonNull String resourceId, @NonNull AdResourceType resourceType);

        /**
         * 当adResource预加载失败时，调用这个方法
         */
        void onFailed(@NonNull String resourceId, @NonNull AdResourceType resourceType);
    }

    /**
     * 对adResource进行预加载，结果通过callback返回。
     */
    void preload(@NonNull String resourceId, @NonNull AdResourceType resourceType, @NonNull AdResourcePreloadResultCallback callback);


}
