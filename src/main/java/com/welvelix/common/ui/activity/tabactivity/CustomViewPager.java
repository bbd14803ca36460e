/*
 * Turns off paging by drag while leaving programmatic page changes working.
 */
package com.welvelix.common.ui.activity.tabactivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swipe between pages can be turned off; pages still change through the tabs.
 */
public class CustomViewPager extends ViewPager {
    public boolean mEnableSwipe = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableSwipe(boolean enableSwipe) {
        mEnableSwipe = enableSwipe;
    }

    /**
     * Returning false lets child views receive the touches; the short-circuit keeps the pager from
     * seeing them at all while swipe is off.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mEnableSwipe && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here means a drag on the pager itself never scrolls pages.
        return mEnableSwipe && super.onTouchEvent(ev);
    }
}
