/*
 * Builds one tab's view from a layout, with an icon above a title and a dot, and offers setters
 * for the icon, its tint, the title and its colour, plus calls that remove each part.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.common.ui.R;

/**
 * The view of one tab: an icon over a title, with a red dot for news.
 */
public class ThTabView extends LinearLayout {
    public ImageView mIconImageView;
    public TextView mTitleTextView;
    public View mRedDotView;

    public ThTabView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Inflating with this as root attaches the layout's views here, which the lookups below
        // depend on.
        inflate(context, R.layout.th_tab_view, this);
        mIconImageView = findViewById(R.id.th_iv_tab_icon);
        mTitleTextView = findViewById(R.id.th_tv_tab_title);
        mRedDotView = findViewById(R.id.th_iv_tab_red_dot);
    }

    public void setIcon(int iconResId) {
        mIconImageView.setImageResource(iconResId);
    }

    public void setIconColorFilter(int color) {
        // Tints the icon with the given colour, so one drawable can appear in different colours.
        mIconImageView.setColorFilter(color);
    }

    public void setTitleTextColor(int color) {
        mTitleTextView.setTextColor(color);
    }

    public void setTitleText(String title) {
        mTitleTextView.setText(title);
    }

    public void hideIcon() {
        // GONE removes the icon from the layout, not only from sight.
        mIconImageView.setVisibility(GONE);
    }

    public void hideTitle() {
        mTitleTextView.setVisibility(GONE);
    }

    public void hideRedDot() {
        mRedDotView.setVisibility(GONE);
    }
}
