/*
 * Adds nothing to LinearLayoutManager. Its one constructor passes orientation and reverse layout
 * straight through, so it behaves as the base class does.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The list layout manager of RecyclerViewPlus.
 */
public class LinearLayoutManagerCompat extends LinearLayoutManager {

    public LinearLayoutManagerCompat(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
