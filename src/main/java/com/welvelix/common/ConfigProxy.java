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

    public SharedPreferences.Editor createPreferenceEditor(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences == null ? null : preferences.edit();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(mConfigFileName, Context.MODE_PRIVATE);
    }

    public String getValue(Context context, String key, String defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public long getValue(Context context, String key, long defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences == null ? defaultValue : preferences.getLong(key, defaultValue);
    }

    public boolean getValue(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public int getValue(Context context, String key, int defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences == null ? defaultValue : preferences.getInt(key, defaultValue);
    }

    public boolean setValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = createPreferenceEditor(context);
        return editor != null && editor.putString(key, value).commit();
    }

    public boolean setValue(Context context, String key, long value) {
        SharedPreferences.Editor editor = createPreferenceEditor(context);
        return editor != null && editor.putLong(key, value).commit();
    }

    public boolean setValue(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = createPreferenceEditor(context);
        return editor != null && editor.putBoolean(key, value).commit();
    }

    public boolean setValue(Context context, String key, int value) {
        SharedPreferences.Editor editor = createPreferenceEditor(context);
        return editor != null && editor.putInt(key, value).commit();
    }
}
