/*
 * Adds a settable value text to a tappable row; null or empty hides it.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;

/**
 * A row that starts an action when tapped, with an optional value at its end.
 */
public class ThinkListItemViewOperation extends ThinkListItemView {

    public ThinkListItemViewOperation(Context context, int itemId, String title) {
        super(context, itemId, title);
    }

    /**
     * Can be called again later to update or hide the value.
     */
    public void setValue(String value) {
        setTextOrHide(mValueTextView, value);
    }
}
