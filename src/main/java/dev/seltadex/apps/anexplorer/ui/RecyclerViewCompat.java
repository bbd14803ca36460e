/*
 * Subclasses RecyclerView without changing its behaviour, and offers only the constructor that
 * takes a context, attributes and a default style.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The RecyclerView that RecyclerViewPlus builds on.
 */
public class RecyclerViewCompat extends RecyclerView {

    public RecyclerViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
