// Stand-in for Google Tag Manager's Container (the real SDK is not served here): the key -> value pairs of a container read from JSON.
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final JSONObject mValues;

    Container(JSONObject values) {
        mValues = values;
    }

    public String getString(String key) {
        return mValues.optString(key, "");
    }

    public long getLong(String key) {
        return mValues.optLong(key, 0L);
    }
}
