/*
 * A MoPub MediaLayout whose measured size follows a width:height ratio read from XML attributes.
 * Every constructor ends in init, which reads the two ratio integers. onMeasure passes the
 * incoming specs and both ratio values to AndroidUtils.calculatorRatioMeasureSpec and measures
 * with the returned pair.
 */
package com.welvelix.common.ad.mopub;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.welvelix.common.util.AndroidUtils;
import com.mopub.nativeads.MediaLayout;
import com.welvelix.common.ad.R;

/**
 * 用于Mopub Native AD的MediaLayout，可以设定显示区域的宽高比.
 */
public class AspectRatioMopubMediaView extends MediaLayout {

    public int mRatioWidth;
    public int mRatioHeight;

    public AspectRatioMopubMediaView(Context context) {
        super(context, null, 0);
        init(context, null);
    }

    public AspectRatioMopubMediaView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context, attrs);
    }

    public AspectRatioMopubMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Code-only construction, or a missing attribute, leaves a ratio at 0. The TypedArray is
     * recycled once both values are read.
     */
    public final void init(Context context, AttributeSet attributeSet) {
        if (attributeSet == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioMopubMediaView);
        if (a != null) {
            mRatioWidth = a.getInteger(R.styleable.AspectRatioMopubMediaView_armmv_ratioWidth, 0);
            mRatioHeight = a.getInteger(R.styleable.AspectRatioMopubMediaView_armmv_ratioHeight, 0);
            a.recycle();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Index 0 of the result is used as the width spec and index 1 as the height spec.
        int[] sizes = AndroidUtils.calculatorRatioMeasureSpec(widthMeasureSpec, heightMeasureSpec, mRatioWidth, mRatioHeight);
        super.onMeasure(sizes[0], sizes[1]);
    }
}
