package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The RecyclerView that RecyclerViewPlus builds on.
 */
public class RecyclerViewCompat extends RecyclerView {

    public RecyclerViewCompat(Context context) {
        super(context);
    }

    public RecyclerViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
