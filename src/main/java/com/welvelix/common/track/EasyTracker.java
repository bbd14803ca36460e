/*
 * Fans activity lifecycle calls and analytics events out to registered track handlers through one
 * process-wide instance. addHandler puts a handler into both the page-view list and the event
 * list, and init prepares each handler only once, giving it a FirebaseAnalytics instance.
 * setApplication must be called before any lifecycle or event call, because check throws
 * IllegalStateException otherwise. Every handler is cast to FirebaseTrackHandler in init and
 * sendEvent, and to BaseTrackHandler in the lifecycle calls.
 */
package com.welvelix.common.track;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvelix.common.ThLog;
import com.welvelix.common.track.handler.BaseTrackHandler;
import com.welvelix.common.track.handler.FirebaseTrackHandler;
import com.welvelix.common.track.handler.TrackHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    public static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag(""));

    @SuppressLint("StaticFieldLeak")
    public static EasyTracker gInstance = null;

    public Application mApplication;

    public List<TrackHandler> mPVTrackHandlers = new ArrayList<TrackHandler>();
    public List<TrackHandler> mEventTrackHandlers = new ArrayList<TrackHandler>();

    public List<TrackHandler> mInitedTrackHandlers = new ArrayList<TrackHandler>();

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static EasyTracker getInstance() {
        if (gInstance == null) {
            synchronized (EasyTracker.class) {
                if (gInstance == null) {
                    gInstance = new EasyTracker();
                }
            }
        }

        return gInstance;
    }

    public void setApplication(Application application) {
        mApplication = application;
    }

    /**
     * Returns true if the handler was new to either list; adding the same handler a second time
     * returns false. init runs at most once per handler because it checks mInitedTrackHandlers.
     */
    public boolean addHandler(TrackHandler trackHandler) {
        boolean isHandlerChanged = false;
        if (!mPVTrackHandlers.contains(trackHandler)) {
            mPVTrackHandlers.add(trackHandler);
            isHandlerChanged = true;

            init(trackHandler);
        }
        if (!mEventTrackHandlers.contains(trackHandler)) {
            mEventTrackHandlers.add(trackHandler);
            isHandlerChanged = true;

            init(trackHandler);
        }

        return isHandlerChanged;
    }

    public final void check() {
        if (mApplication == null) {
            throw new IllegalStateException("Set application first");
        }
    }

    public final void init(TrackHandler trackHandler) {
        if (mInitedTrackHandlers.contains(trackHandler)) {
            return;
        }

        // The handler's context must already be set, because its application context is used to
        // get the FirebaseAnalytics instance.
        FirebaseTrackHandler firebaseTrackHandler = (FirebaseTrackHandler) trackHandler;
        firebaseTrackHandler.mFirebaseAnalytics =
                FirebaseAnalytics.getInstance(firebaseTrackHandler.mContext.getApplicationContext());
        mInitedTrackHandlers.add(trackHandler);
    }


    public void activityCreate(Activity activity) {
        check();

        // The raw List cast lets the loop call BaseTrackHandler methods, and each registered
        // handler must be that type at runtime.
        for (BaseTrackHandler trackHandler : (List<BaseTrackHandler>) (List) mPVTrackHandlers) {
            trackHandler.activityCreate(activity);
        }

        gDebug.d("activityCreate, activity: " + activity.getClass().getName());
    }

    public void activityStart(Activity activity) {
        check();

        for (BaseTrackHandler trackHandler : (List<BaseTrackHandler>) (List) mPVTrackHandlers) {
            trackHandler.activityStart(activity);
        }
        gDebug.d("activityStart, activity: " + activity.getClass().getName());
    }

    public void activityResume(Activity activity) {
        check();

        for (BaseTrackHandler trackHandler : (List<BaseTrackHandler>) (List) mPVTrackHandlers) {
            trackHandler.activityResume(activity);
        }
        gDebug.d("activityResume, activity: " + activity.getClass().getName());
    }

    public void activityPause(Activity activity) {
        check();

        for (BaseTrackHandler trackHandler : (List<BaseTrackHandler>) (List) mPVTrackHandlers) {
            trackHandler.activityPause(activity);
        }
        gDebug.d("activityPause, activity: " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        check();

        for (BaseTrackHandler trackHandler : (List<BaseTrackHandler>) (List) mPVTrackHandlers) {
            trackHandler.activityStop(activity);
        }
        gDebug.d("activityStop, activity: " + activity.getClass().getName());
    }

    public void sendEvent(String eventId, Map<String, String> paramsMap) {
        check();

        // Events go only to mEventTrackHandlers, and each entry must be a FirebaseTrackHandler.
        for (FirebaseTrackHandler trackHandler : (List<FirebaseTrackHandler>) (List) mEventTrackHandlers) {
            trackHandler.sendEvent(eventId, paramsMap);
        }

        gDebug.d("sendEvent, eventId: " + eventId + ", parameters: " + (paramsMap == null ? "null" : paramsToString(paramsMap)));
    }

    private static String paramsToString(Map<String, String> paramsMap) {
        if (paramsMap == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        // A map with two or more entries starts with a newline so each pair gets its own log line:
        // {a=1, b=2} gives "\na => 1\nb => 2\n", {a=1} gives "a => 1\n", and an empty map gives an
        // empty string. Pairs follow the map's iteration order.
        if (paramsMap.size() > 1) {
            sb.append("\n");
        }
        for (Map.Entry<String, String> paramPair : paramsMap.entrySet()) {
            sb.append(paramPair.getKey());
            sb.append(" => ");
            sb.append(paramPair.getValue());
            sb.append("\n");
        }
        return sb.toString();
    }

}
