/*
 * Describes a config key in one of two forms: a single literal key, or a prefix, ordered segments
 * and a postfix from which RemoteConfigKeyFinder builds candidate names. toString lists only the
 * parts that are set, for example [Prefix: p][Postfix: x][Segments: a,b].
 */
package com.welvelix.common;

import android.text.TextUtils;

public class RemoteConfigKey {
    public String mKey;
    public String mPrefix;
    public String[] mPostfixes;
    public String[] mSegments;

    public RemoteConfigKey(String key) {
        mKey = key;
    }

    public RemoteConfigKey(String prefix, String[] segments, String postfix) {
        mPrefix = prefix;
        mSegments = segments;

        // The single postfix is stored as an array because the finder loops over postfixes.
        mPostfixes = new String[] { postfix };
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (mKey != null) {
            sb.append("[Key: ");
            sb.append(mKey);
            sb.append("]");
        }

        if (mPrefix != null) {
            sb.append("[Prefix: ");
            sb.append(mPrefix);
            sb.append("]");
        }

        if (mPostfixes != null && mPostfixes.length > 0) {
            sb.append("[Postfix: ");
            sb.append(TextUtils.join(",", mPostfixes));
            sb.append("]");
        }

        if (mSegments != null && mSegments.length > 0) {
            sb.append("[Segments: ");
            sb.append(TextUtils.join(",", mSegments));
            sb.append("]");
        }

        return sb.toString();
    }
}
