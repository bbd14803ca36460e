/*
 * Turns a RemoteConfigKey into a key name, asking the callback whether each candidate exists. A
 * literal key is returned without any check. Otherwise, candidates built from the segments are
 * tried from longest to shortest.
 */
package com.welvelix.common;

import android.text.TextUtils;

public class RemoteConfigKeyFinder {
    public RemoteConfigKeyParserCallback mCallback;

    public interface RemoteConfigKeyParserCallback {
        boolean doesStringKeyExist(String key);
    }

    public RemoteConfigKeyFinder(RemoteConfigKeyParserCallback callback) {
        mCallback = callback;
    }

    /**
     * Trace with prefix "p", segments ["a", "b"] and postfix "x": it tries p_a_b_x, p_a_b, p_a_x
     * and p_a, in that order. Empty segments are skipped without adding a double underscore. The
     * method returns null when there is no callback, no segments, or no match.
     */
    public String findProperKeyStr(RemoteConfigKey remoteConfigKey) {
        if (mCallback == null) {
            return null;
        }

        String key = remoteConfigKey.mKey;
        if (!TextUtils.isEmpty(key)) {
            return key;
        }

        String[] segments = remoteConfigKey.mSegments;
        String prefix = remoteConfigKey.mPrefix;
        String[] postfixes = remoteConfigKey.mPostfixes;
        if (segments == null || segments.length <= 0) {
            return null;
        }

        // Try the longest segment combination first, dropping trailing segments one at a time
        for (int segmentCount = segments.length; segmentCount >= 0; segmentCount--) {
            String keyStr = "";
            for (int i = 0; i < segmentCount; i++) {
                if (TextUtils.isEmpty(segments[i])) {
                    continue;
                }

                if (!TextUtils.isEmpty(keyStr)) {
                    keyStr += "_";
                }

                keyStr += segments[i];
            }

            // Once the leading segments give nothing, the search stops with null, which includes
            // the final count of 0. As a result, the prefix is never tried on its own.
            if (TextUtils.isEmpty(keyStr)) {
                return null;
            }

            if (!TextUtils.isEmpty(prefix)) {
                keyStr = prefix + "_" + keyStr;
            }

            // At each length, the postfixed name is checked before the bare name.
            if (postfixes != null && postfixes.length > 0) {
                for (String postfix : postfixes) {
                    String keyWithPostfix = keyStr + "_" + postfix;
                    if (mCallback.doesStringKeyExist(keyWithPostfix)) {
                        return keyWithPostfix;
                    }
                }
            }

            if (mCallback.doesStringKeyExist(keyStr)) {
                return keyStr;
            }
        }

        return null;
    }
}
