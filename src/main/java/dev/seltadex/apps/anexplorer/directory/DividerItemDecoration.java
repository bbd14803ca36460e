/*
 * Draws a divider under every visible row in onDraw and reserves the same height below each row in
 * getItemOffsets, so dividers sit in their own space rather than over the next row. With no
 * listDivider in the theme, it draws nothing and reserves nothing.
 */
package dev.seltadex.apps.anexplorer.directory;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The theme's list divider under each row, shortened by the insets. Callers pass VERTICAL.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public final Drawable mDivider;
    /**
     * Both insets start at 0, which gives the full width between the parent's padding.
     */
    public int mLeftInset;
    public int mRightInset;

    public DividerItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Translation is added so the divider follows a row while it animates; for a row
            // ending at 200px with no margin or shift and a 1px divider, the bounds run from 200
            // to 201.
            final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            mDivider.setBounds(parent.getPaddingLeft() + mLeftInset, top,
                    parent.getWidth() - parent.getPaddingRight() - mRightInset, top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }
}
