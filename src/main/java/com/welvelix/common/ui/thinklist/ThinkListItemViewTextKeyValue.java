/*
 * Shows a fixed key and value and takes no taps, since no click listener is set on it.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;

/**
 * A read-only row: a key and its value.
 */
public class ThinkListItemViewTextKeyValue extends ThinkListItem {

    public ThinkListItemViewTextKeyValue(Context context, int itemId, String key, String value) {
        super(context, itemId);
        setTextOrHide(mTitleTextView, key);
        setTextOrHide(mValueTextView, value);
    }
}
