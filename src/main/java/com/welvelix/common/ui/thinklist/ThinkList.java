/*
 * Lays out a vertical column of rows from an adapter, putting a one-pixel divider between each
 * pair and telling each row its index.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.welvelix.common.ui.R;

/**
 * A card of setting rows, one under the other with a divider between them.
 */
public class ThinkList extends LinearLayout {
    public ThinkList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces the rows with the adapter's items; each row learns its position here.
     */
    public void setAdapter(ThinkListAdapter adapter) {
        // Clearing first detaches the old rows, so the same adapter can be set again without the
        // re-added rows already having a parent.
        removeAllViews();
        for (int i = 0; i < adapter.mItems.size(); i++) {
            if (i > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.th_list_divider));
                // Height 1 is in pixels, not dp. Three rows give two dividers, so the children run
                // row, divider, row, divider, row.
                addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            ThinkListItem item = adapter.mItems.get(i);
            item.mPosition = i;
            addView(item, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
