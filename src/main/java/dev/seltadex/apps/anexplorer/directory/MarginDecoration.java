/*
 * Adds grid_item_margin, read once in pixels, to all four sides of every item, so where two cells
 * meet the gap is twice the margin.
 */
package dev.seltadex.apps.anexplorer.directory;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * A margin around each grid cell.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {

    public final int mMargin;

    public MarginDecoration(Context context) {
        mMargin = context.getResources().getDimensionPixelSize(R.dimen.grid_item_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mMargin, mMargin, mMargin, mMargin);
    }
}
