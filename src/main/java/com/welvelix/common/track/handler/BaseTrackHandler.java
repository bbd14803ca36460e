/*
 * Gives every activity lifecycle hook an empty body, so a handler overrides only the ones it
 * needs.
 */
package com.welvelix.common.track.handler;

import android.app.Activity;

/**
 * A track handler that ignores page views unless a subclass takes them.
 */
public class BaseTrackHandler implements TrackHandler {
    public void activityCreate(Activity activity) {
    }

    public void activityStart(Activity activity) {
    }

    public void activityResume(Activity activity) {
    }

    public void activityPause(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
