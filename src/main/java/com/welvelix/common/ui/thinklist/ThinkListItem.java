/*
 * Builds the shared row frame: horizontal, centred, padded, with a selector background, plus the
 * title, comment, value and end container views from one layout. Subclasses fill those views
 * through setTextOrHide, so empty parts take no space.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.common.ui.R;

/**
 * One row of a ThinkList: a title with an optional comment under it, a value and a place at the
 * end for a control. The item id names the row to its listeners; ids need only be unique within a
 * list.
 */
public class ThinkListItem extends LinearLayout {
    public int mItemId;
    /**
     * 0 until ThinkList.setAdapter assigns the row's index; it is passed to listeners unchanged.
     */
    public int mPosition;

    public TextView mTitleTextView;
    public TextView mCommentTextView;
    public TextView mValueTextView;
    public ViewGroup mEndContainer;

    public ThinkListItem(Context context, int itemId) {
        super(context);
        mItemId = itemId;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.th_list_item_min_height));
        int padding = getResources().getDimensionPixelSize(R.dimen.th_list_item_padding);
        setPadding(padding, 0, padding, 0);
        setBackgroundResource(R.drawable.th_list_item_bg_selector);
        // Inflating with this as root attaches the layout's views to the row, so the lookups below
        // can find them.
        inflate(context, R.layout.th_thinklist_item, this);
        mTitleTextView = findViewById(R.id.th_tv_list_item_title);
        mCommentTextView = findViewById(R.id.th_tv_list_item_comment);
        mValueTextView = findViewById(R.id.th_tv_list_item_value);
        mEndContainer = findViewById(R.id.th_fl_list_item_end);
    }

    public final void setTextOrHide(TextView textView, String text) {
        textView.setText(text);
        // Null or empty text takes the view out of the layout with GONE; any other text shows it.
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
