/*
 * Turns an event id and string parameters into a Firebase Analytics event.
 */
package com.welvelix.common.track.handler;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Sends EasyTracker's events to Firebase Analytics.
 */
public class FirebaseTrackHandler extends BaseTrackHandler {
    public Context mContext;
    public FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseTrackHandler(Context context) {
        // Keeps the application context rather than the one passed, so a long-lived handler does
        // not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public void sendEvent(String eventId, Map<String, String> paramsMap) {
        // A null map sends the event with an empty bundle; every value goes in as a string.
        Bundle bundle = new Bundle();
        if (paramsMap != null) {
            for (Map.Entry<String, String> param : paramsMap.entrySet()) {
                bundle.putString(param.getKey(), param.getValue());
            }
        }
        mFirebaseAnalytics.logEvent(eventId, bundle);
    }
}
