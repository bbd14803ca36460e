/*
 * Reads and writes typed settings in one private SharedPreferences file, looked up by name on
 * every call. Each setter puts one value and commits it synchronously, returning whether the write
 * reached storage.
 */
package com.welvelix.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept under plain keys in the SharedPreferences file named by mConfigFileName.
 */
public class ConfigProxy {
    public String mConfigFileName;

    public ConfigProxy(String configFileName) {
        mConfigFileName = configFileName;
    }

    /**
     * To change several keys with one disk write, put them all on this editor and commit once,
     * instead of calling setValue for each key.
     */
    public SharedPreferences.Editor createPreferenceEditor(Context context) {
        return getPreferences(context).edit();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(mConfigFileName, Context.MODE_PRIVATE);
    }

    /**
     * A key stored under another type makes the getter throw ClassCastException instead of
     * returning the default.
     */
    public String getValue(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public long getValue(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public boolean getValue(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public int getValue(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    /**
     * commit blocks the calling thread until the file is written; false means the write failed.
     */
    public boolean setValue(Context context, String key, String value) {
        return createPreferenceEditor(context).putString(key, value).commit();
    }

    public boolean setValue(Context context, String key, long value) {
        return createPreferenceEditor(context).putLong(key, value).commit();
    }

    public boolean setValue(Context context, String key, boolean value) {
        return createPreferenceEditor(context).putBoolean(key, value).commit();
    }

    public boolean setValue(Context context, String key, int value) {
        return createPreferenceEditor(context).putInt(key, value).commit();
    }
}
