/*
 * Provides one process-wide AdRemoteConfigController, created lazily on the first getInstance call
 * with double-checked locking; all remote config behaviour is inherited from
 * BaseRemoteConfigController.
 */
package com.welvelix.common.ad.config;

import com.welvelix.common.BaseRemoteConfigController;

/**
 * The controller class for the ad remote config.
 */
public class AdRemoteConfigController extends BaseRemoteConfigController {

    public static AdRemoteConfigController gInstance;

    public static AdRemoteConfigController getInstance() {
        if (gInstance == null) {
            synchronized (AdConfigController.class) {
                if (gInstance == null) {
                    gInstance = new AdRemoteConfigController();
                }
            }
        }
        return gInstance;
    }
}
