/*
 * Provides one lazily created, process-wide remote config controller; the first call builds it
 * under a class lock, with a second null check inside that lock.
 */
package com.welvelix.common;

public class AppRemoteConfigController extends BaseRemoteConfigController {
    public static AppRemoteConfigController gInstance;

    public static AppRemoteConfigController getInstance() {
        if (gInstance == null) {
            synchronized (AppRemoteConfigController.class) {
                if (gInstance == null) {
                    gInstance = new AppRemoteConfigController();
                }
            }
        }
        return gInstance;
    }
}
