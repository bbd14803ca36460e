/*
 * Base Application that sets up locale handling and reports activity lifecycle events.
 * attachBaseContext runs before onCreate: it records any locale a subclass designates in
 * DebugUtils.gLocale, then hands super the context that DebugUtils.attachBaseContext returns.
 * onCreate registers a ThinkActivityLifecycleListener whose callback reports each created,
 * started, resumed, paused and stopped event to EasyTracker first. It then forwards the event to
 * the callback a subclass supplies through getAppActivityLifecycleCallback, if there is one.
 */
package com.welvelix.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StrictMode;

import com.welvelix.common.util.NavUtils;
import com.welvelix.common.util.DebugUtils;

import com.welvelix.common.track.EasyTracker;

import java.util.Locale;

public class ThinkApplication extends Application {

    /**
     * Set once in onCreate from getAppActivityLifecycleCallback. It stays null unless a subclass
     * overrides that hook, and each forwarding step below checks for that.
     */
    public ThinkActivityLifecycleListener.ThActivityLifecycleCallback mAppActivityLifecycleCallback;
    /**
     * Each of the five events reaches EasyTracker before the app callback, so the tracker has
     * already seen an event when subclass code handles it.
     */
    public final ThinkActivityLifecycleListener.ThActivityLifecycleCallback mActivityLifecycleCallback =
            new ThinkActivityLifecycleListener.ThActivityLifecycleCallback() {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    EasyTracker.getInstance().activityCreate(activity);

                    if (mAppActivityLifecycleCallback != null) {
                        mAppActivityLifecycleCallback.onActivityCreated(activity, savedInstanceState);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    EasyTracker.getInstance().activityPause(activity);

                    if (mAppActivityLifecycleCallback != null) {
                        mAppActivityLifecycleCallback.onActivityPaused(activity);
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    EasyTracker.getInstance().activityResume(activity);

                    if (mAppActivityLifecycleCallback != null) {
                        mAppActivityLifecycleCallback.onActivityResumed(activity);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    EasyTracker.getInstance().activityStart(activity);

                    if (mAppActivityLifecycleCallback != null) {
                        mAppActivityLifecycleCallback.onActivityStarted(activity);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    EasyTracker.getInstance().activityStop(activity);

                    if (mAppActivityLifecycleCallback != null) {
                        mAppActivityLifecycleCallback.onActivityStopped(activity);
                    }
                }
            };

    @Override
    public void attachBaseContext(Context base) {
        // A null result from getLocale leaves DebugUtils.gLocale unchanged. The assignment happens
        // before DebugUtils.attachBaseContext runs.
        Locale designated = getLocale(base);
        if (designated != null) {
            DebugUtils.gLocale = designated;
        }
        // super.attachBaseContext may be called only once per ContextWrapper, so the replacement
        // context has to be built before that call.
        base = DebugUtils.attachBaseContext(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locale settings are applied again after every configuration change, such as a rotation
        // or a system language switch.
        DebugUtils.applyLocale(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NavUtils.set(this);
        DebugUtils.applyLocale(this);

        // A VmPolicy built with no options turns on no detections or penalties, and it replaces
        // whatever VM policy was set before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());

        // The hook is read only here, so a different callback returned later is never picked up.
        mAppActivityLifecycleCallback = getAppActivityLifecycleCallback();
        ThinkActivityLifecycleListener activityLifecycleListener = new ThinkActivityLifecycleListener();
        activityLifecycleListener.setActivityLifecycleCallback(mActivityLifecycleCallback);
        registerActivityLifecycleCallbacks(activityLifecycleListener);
    }

    public ThinkActivityLifecycleListener.ThActivityLifecycleCallback getAppActivityLifecycleCallback() {
        return null;
    }

    /**
     * Called from attachBaseContext, before onCreate, so an override must not depend on state that
     * onCreate sets up. Returning null means no designated locale.
     */
    public Locale getLocale(Context context) {
        return null;
    }
}
