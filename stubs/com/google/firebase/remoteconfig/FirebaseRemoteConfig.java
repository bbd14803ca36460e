// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (the real SDK is not served here): values come from the app's defaults XML; with no server, fetchAndActivate keeps them as the active values and succeeds.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig gInstance;

    private final Context mContext;
    private final Map<String, String> mDefaults = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (gInstance == null) {
            gInstance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return gInstance;
    }

    /**
     * Read the defaults XML: <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = mContext.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        defaults.put(key, value);
                    }
                    tag = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Failed to read defaults from resource " + resourceId, e);
            return new MainLooperTask<Void>().complete(e);
        } finally {
            parser.close();
        }
        synchronized (this) {
            mDefaults.clear();
            mDefaults.putAll(defaults);
        }
        return new MainLooperTask<Void>().complete(null);
    }

    /**
     * There is no server here: the fetched values are the defaults.
     */
    public Task<Boolean> fetchAndActivate() {
        final MainLooperTask<Boolean> task = new MainLooperTask<>();
        // No server is asked here; the real call fetches values, and its Boolean tells whether new
        // values were activated.
        new Handler(Looper.getMainLooper()).post(() -> task.complete(null));
        return task;
    }

    /**
     * The default, else "".
     */
    public synchronized String getString(String key) {
        String value = mDefaults.get(key);
        return value != null ? value : "";
    }

    /**
     * The default as a long, else 0.
     */
    public synchronized long getLong(String key) {
        Long value = parseLong(mDefaults.get(key));
        return value != null ? value : 0L;
    }

    private static Long parseLong(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A task completed once; its listeners run on the main looper.
     */
    private static final class MainLooperTask<T> extends Task<T> {
        private final List<OnCompleteListener<T>> mListeners = new ArrayList<>();
        private boolean mComplete;
        private Exception mException;

        MainLooperTask<T> complete(Exception exception) {
            List<OnCompleteListener<T>> listeners;
            synchronized (this) {
                mException = exception;
                mComplete = true;
                listeners = new ArrayList<>(mListeners);
                mListeners.clear();
            }
            for (OnCompleteListener<T> listener : listeners) {
                post(listener);
            }
            return this;
        }

        private void post(final OnCompleteListener<T> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }

        @Override
        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            synchronized (this) {
                if (!mComplete) {
                    mListeners.add(listener);
                    return this;
                }
            }
            post(listener);
            return this;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return mComplete && mException == null;
        }
    }
}
