/*
 * Answers every config lookup from GTM alone through GtmHelper, with 0 and the empty string as
 * defaults.
 */
package com.welvelix.common;

import android.text.TextUtils;

public class GtmRemoteConfigFetcher implements RemoteConfigFetcher {

    @Override
    public boolean isReady() {
        return GtmHelper.isGtmReady();
    }

    @Override
    public boolean doesStringKeyExist(String key) {
        String value = GtmHelper.getString(key);
        // A key is missing only when GTM returns the empty string; a null from GTM does not count.
        return !TextUtils.equals(value, "");
    }

    @Override
    public long getDefaultLong() {
        return 0;
    }

    @Override
    public String getDefaultString() {
        return "";
    }

    @Override
    public String getString(String key) {
        return GtmHelper.getString(key);
    }

    @Override
    public long getLong(String key) {
        return GtmHelper.getLong(key);
    }
}
