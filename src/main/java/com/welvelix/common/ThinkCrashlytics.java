/*
 * Forwards caught exceptions to Crashlytics through one lazily created shared instance.
 */
package com.welvelix.common;

import com.crashlytics.android.Crashlytics;

/**
 * Reports caught exceptions to the crash service.
 */
public class ThinkCrashlytics {
    private static ThinkCrashlytics gInstance;

    /**
     * Synchronized so two threads can not each create an instance.
     */
    public static synchronized ThinkCrashlytics getInstance() {
        if (gInstance == null) {
            gInstance = new ThinkCrashlytics();
        }
        return gInstance;
    }

    public void logException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }
}
