/*
 * Answers config lookups by sending each key to one of two sources: keys named in GTM's
 * pipe-separated "FrcEnabledKeys" value go to FrcHelper, and all others go to GtmHelper. The key
 * set is read once and then cached. The fetcher reports ready only when both GTM and Firebase
 * Remote Config are ready.
 */
package com.welvelix.common;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class GtmFrcRemoteConfigFetcher implements RemoteConfigFetcher {
    public Set<String> mFrcKeySet = null;

    @Override
    public boolean isReady() {
        return GtmHelper.isGtmReady() && FrcHelper.isReady();
    }

    @Override
    public boolean doesStringKeyExist(String key) {
        String value;
        if (getFrcKeySet().contains(key)) {
            value = FrcHelper.getString(key);
        } else {
            value = GtmHelper.getString(key);
        }
        // Only an exact empty string counts as missing, so a null from a source that is not ready
        // still counts as existing.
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
        if (getFrcKeySet().contains(key)) {
            return FrcHelper.getString(key);
        } else {
            return GtmHelper.getString(key);
        }
    }

    @Override
    public long getLong(String key) {
        if (getFrcKeySet().contains(key)) {
            return FrcHelper.getLong(key);
        } else {
            return GtmHelper.getLong(key);
        }
    }

    /**
     * Synchronized so the lazy build runs only once. For example, "a | b" yields {"a", "b"}. If
     * GTM is not ready on the first call, the value is null and the empty set stays cached.
     */
    public final synchronized Set<String> getFrcKeySet() {
        if (mFrcKeySet == null) {
            mFrcKeySet = new HashSet<>();

            String keysString = GtmHelper.getString("FrcEnabledKeys");
            if (keysString != null && !keysString.isEmpty()) {
                String[] keys = keysString.split("\\|");
                for (String key : keys) {
                    mFrcKeySet.add(key.trim());
                }
            }
        }
        return mFrcKeySet;
    }
}
