/*
 * Lazily created shared controller; loading the class creates a common logger, and getInstance
 * builds the instance on first use, rechecking gInstance under the class lock before creating it.
 */
package com.welvelix.common.ad;

import com.welvelix.common.ThLog;

public class AdPreloadController {
    public static AdPreloadController gInstance;

    static {
        ThLog.createCommonLogger("AdPreloadController");
    }

    public AdPreloadController() {
    }

    public static AdPreloadController getInstance() {
        if (gInstance == null) {
            synchronized (AdPreloadController.class) {
                if (gInstance == null) {
                    gInstance = new AdPreloadController();
                }
            }
        }
        return gInstance;
    }


    public void setGlobalAdPreloadCallback(GlobalAdPreloadCallback globalAdPreloadCallback) {
    }
}
