/*
 * A tappable row: a tap on it, or any call to onItemClick, reports the row, its position and its
 * item id to one listener.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;

/**
 * A row that reacts to taps and can show a comment.
 */
public class ThinkListItemView extends ThinkListItem {
    public OnThinkItemClickListener mThinkItemClickListener;

    public ThinkListItemView(Context context, int itemId, String title) {
        super(context, itemId);
        setTextOrHide(mTitleTextView, title);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick();
            }
        });
    }

    /**
     * Toggle rows override this and call super first, so the listener hears the tap before the
     * switch changes.
     */
    public void onItemClick() {
        if (mThinkItemClickListener != null) {
            // With no listener set, the tap does nothing.
            mThinkItemClickListener.onThinkItemClick(this, mPosition, mItemId);
        }
    }

    public void setComment(String comment) {
        setTextOrHide(mCommentTextView, comment);
    }

    public void setThinkItemClickListener(OnThinkItemClickListener listener) {
        mThinkItemClickListener = listener;
    }

    public interface OnThinkItemClickListener {
        void onThinkItemClick(View view, int position, int itemId);
    }
}
