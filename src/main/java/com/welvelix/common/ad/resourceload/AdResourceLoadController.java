/*
 * Process-wide entry point that forwards ad resource preload requests to a pluggable
 * AdResourceLoader and refuses them while none is set.
 */
package com.welvelix.common.ad.resourceload;

import androidx.annotation.NonNull;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.config.AdResourceType;

public class AdResourceLoadController {

    public static ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    public static AdResourceLoadController gInstance;

    /**
     * Must be assigned by the app before preload can succeed.
     */
    public AdResourceLoader mAdResourceLoader;

    /**
     * Created lazily on the first call; the null check is repeated under the class lock so two
     * threads cannot both construct an instance.
     */
    public static AdResourceLoadController getInstance() {
        if (gInstance == null) {
            synchronized (AdResourceLoadController.class) {
                if (gInstance == null) {
                    gInstance = new AdResourceLoadController();
                }
            }
        }
        return gInstance;
    }

    /**
     * 进行广告资源的预加载
     * @param resourceId resource id，广告的resource id
     * @param resourceType resource type, 广告的resource type
     * @param callback 回调
     *
     * @return true 可以进行预加载，false不能进行预加载
     */
    public boolean preload(@NonNull String resourceId, @NonNull AdResourceType resourceType, @NonNull AdResourceLoader.AdResourcePreloadResultCallback callback){
        if(mAdResourceLoader == null) {
            gDebug.e("AdResourcePreloader not set, cancel load: " + resourceId);
            return false;
        }
        // A true result only means the request reached the loader; success or failure arrives
        // later through the callback.
        mAdResourceLoader.preload(resourceId, resourceType, callback);
        return true;
    }
}
