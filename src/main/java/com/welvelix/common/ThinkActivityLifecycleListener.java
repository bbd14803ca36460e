/*
 * Application-wide activity lifecycle hook that keeps the ActiveActivityManager singleton's pause
 * and foreground flags current and forwards five lifecycle events to one optional callback. A
 * pause posts a delayed ForegroundResetRunnable on the manager's handler, and a resume within 1000
 * ms removes it, so moving from one activity to the next does not let it run. The manager's flags,
 * handler and pending-runnable field are shared state that this class writes on each pause and
 * resume.
 */
package com.welvelix.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.welvelix.common.activity.ActiveActivityManager;
import com.welvelix.common.activity.ForegroundResetRunnable;
import com.welvelix.common.util.AndroidUtils;

public class ThinkActivityLifecycleListener implements Application.ActivityLifecycleCallbacks{
    /**
     * Singleton fetched once in the constructor; both resume and pause write its fields.
     */
    public ActiveActivityManager mActivityManager;

    public ThActivityLifecycleCallback mThActivityLifecycleCallback;

    public ThinkActivityLifecycleListener(){
        this.mActivityManager = ActiveActivityManager.getInstance();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(mThActivityLifecycleCallback != null){
            mThActivityLifecycleCallback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if(mThActivityLifecycleCallback != null){
            mThActivityLifecycleCallback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume clears the pause state and removes any runnable a previous pause posted, e.g.
        // leaving activity A and opening B within a second cancels A's pending report.
        mActivityManager.mPaused = false;
        mActivityManager.mForeground = true;
        // Cancel a pending pause report
        if (mActivityManager.mReportOnPauseRunnable != null) {
            mActivityManager.mHandler.removeCallbacks(mActivityManager.mReportOnPauseRunnable);
        }

        if(mThActivityLifecycleCallback != null){
            mThActivityLifecycleCallback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mActivityManager.mPaused = true;
        // Removing the earlier runnable first keeps at most one pause report pending.
        if (mActivityManager.mReportOnPauseRunnable != null) {
            mActivityManager.mHandler.removeCallbacks(mActivityManager.mReportOnPauseRunnable);
        }
        // Report the pause after a delay, so that a quick resume can cancel it
        boolean isScreenOff = !AndroidUtils.isScreenOn(activity);
        // The runnable gets the paused activity's class and whether the screen was off, captured
        // at pause time rather than when it runs.
        mActivityManager.mReportOnPauseRunnable = new ForegroundResetRunnable(mActivityManager, activity.getClass(), isScreenOff);
        mActivityManager.mHandler.postDelayed(mActivityManager.mReportOnPauseRunnable, 1000L);
        // Shared state is updated before forwarding, so the callback already sees the new flags.
        if(mThActivityLifecycleCallback != null){
            mThActivityLifecycleCallback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(mThActivityLifecycleCallback != null){
            mThActivityLifecycleCallback.onActivityStopped(activity);
        }
    }

    /**
     * Save-state and destroy events are not forwarded; ThActivityLifecycleCallback has no methods
     * for them.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Only one callback is held; a new call replaces it, and null turns forwarding off.
     */
    public void setActivityLifecycleCallback(ThActivityLifecycleCallback callback){
        mThActivityLifecycleCallback = callback;
    }

    public interface ThActivityLifecycleCallback{
        public void onActivityCreated(Activity activity, Bundle savedInstanceState);
        public void onActivityStarted(Activity activity);
        public void onActivityResumed(Activity activity);
        public void onActivityPaused(Activity activity);
        public void onActivityStopped(Activity activity);
    }
}
