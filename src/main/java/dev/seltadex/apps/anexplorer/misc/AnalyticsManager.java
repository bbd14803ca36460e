/*
 * Defines two event-name constants and three logging methods. Each method writes only a fixed
 * debug line under the AnalyticsManager tag and nothing else.
 */
package dev.seltadex.apps.anexplorer.misc;

import android.util.Log;

/**
 * Event names and event logging; the events' arguments were stripped, so each call logs a line.
 */
public class AnalyticsManager {
    public static final String FILE_COUNT = "file_count";
    public static final String FILE_MOVE = "file_move";
    private static final String TAG = "AnalyticsManager";

    public static void logEvent() {
        Log.d(TAG, "logEvent");
    }

    public static void logEvent1() {
        Log.d(TAG, "logEvent1");
    }

    public static void logEvent2() {
        Log.d(TAG, "logEvent2");
    }
}
