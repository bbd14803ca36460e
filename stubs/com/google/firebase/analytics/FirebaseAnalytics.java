// Stand-in for Firebase Analytics' FirebaseAnalytics (the real SDK is not served here): logs each event with android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics gInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (gInstance == null) {
            gInstance = new FirebaseAnalytics();
        }
        return gInstance;
    }

    public void logEvent(String name, Bundle params) {
        // Nothing is validated or sent here, unlike the real call.
        Log.i(TAG, "logEvent: " + name + ", params: " + params);
    }
}
