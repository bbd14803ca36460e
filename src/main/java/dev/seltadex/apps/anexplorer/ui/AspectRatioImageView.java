/*
 * An image view that can size itself to a fixed width-to-height ratio. The ratio comes from the
 * ratioWidth and ratioHeight XML attributes, which are read once during construction. onMeasure
 * then fits the largest box of that ratio into the width and height the parent offers. If either
 * term is not positive, it measures like a plain image view.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import dev.seltadex.apps.anexplorer.R;

public class AspectRatioImageView extends AppCompatImageView {
    /**
     * Ratio terms read from XML; if either is zero or less, onMeasure skips ratio sizing.
     */
    public int mRatioWidth = 0;
    public int mRatioHeight = 0;

    public AspectRatioImageView(Context context) {
        this(context, null, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * With no attributes both terms stay 0, so ratio sizing stays off; the TypedArray is recycled
     * once both values are read.
     */
    public final void init(Context context, AttributeSet attrs) {
        if (attrs == null)
            return;

        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
        if (styled != null) {
            mRatioWidth = styled.getInteger(R.styleable.AspectRatioImageView_ratioWidth, 0);
            mRatioHeight = styled.getInteger(R.styleable.AspectRatioImageView_ratioHeight, 0);
            styled.recycle();
        }
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (mRatioWidth <= 0 || mRatioHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Height implied by filling the offered width, with integer division: width 300 at ratio
        // 4:3 gives 300 * 3 / 4 = 225.
        int calculatedHeight = originalWidth * mRatioHeight / mRatioWidth;
        int finalWidth, finalHeight;


        //if either side is specified as 0, this condition will handle it.
        if (originalWidth <= 0 && originalHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        } else if (originalWidth <= 0 || (originalHeight > 0 && calculatedHeight > originalHeight)) {
            finalHeight = originalHeight;
            finalWidth = mRatioWidth * finalHeight / mRatioHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }

        // Both sizes are passed as EXACTLY, replacing the parent's modes with the computed box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));

    }
}
