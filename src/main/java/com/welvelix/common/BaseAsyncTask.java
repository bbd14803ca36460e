/*
 * Holds the host screen weakly, so a running task does not keep a finished activity alive.
 */
package com.welvelix.common;

import android.os.AsyncTask;

import com.welvelix.common.activity.ThinkActivity;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask bound to the ThinkActivity that hosts it. When the activity is recreated, the new
 * instance is given to the task through changeActivity, so results reach the live screen.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Null until changeActivity first runs; get() returns null once the activity has been
     * collected.
     */
    public WeakReference<ThinkActivity> mActivityReference;

    public void changeActivity(ThinkActivity activity) {
        mActivityReference = new WeakReference<>(activity);
    }
}
