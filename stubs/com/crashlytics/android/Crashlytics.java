// Stand-in for Crashlytics' Crashlytics (the real SDK is not served here): logs each reported exception with android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Sends nothing; the real Crashlytics records a non-fatal report.
        Log.e(TAG, "logException", throwable);
    }
}
