/*
 * Draws a full track ring, then on top either an arc whose sweep is progress out of max, or a
 * quarter arc that moves on each frame while indeterminate. Every setter redraws.
 */
package com.welvelix.common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welvelix.common.ui.R;
import com.welvelix.common.util.AndroidUtils;

/**
 * A ring that fills clockwise from the top with progress / max, or a turning arc when
 * indeterminate.
 */
public class CircularProgressBar extends View {
    public int mMax = 100;
    public int mProgress;
    public boolean mIndeterminate;
    public float mIndeterminateStartAngle;

    public final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF mArcRect = new RectF();

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = AndroidUtils.dpToPx(context, 4);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(strokeWidth);
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.th_progress_track));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.th_primary));
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        invalidate();
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to 0..mMax using the max at call time, e.g. 150 becomes 100 and -5 becomes 0, so
        // set the max before the progress.
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on the path, so insetting by half the width keeps the ring inside
        // the padding, e.g. a 12 px stroke in a 100 px view gives the rect 6..94.
        float inset = mTrackPaint.getStrokeWidth() / 2;
        mArcRect.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mArcRect, 0, 360, false, mTrackPaint);
        if (mIndeterminate) {
            canvas.drawArc(mArcRect, mIndeterminateStartAngle, 90, false, mProgressPaint);
            // 6 degrees per drawn frame gives one full turn every 60 frames; the next frame is
            // scheduled only while this view is visible, so a hidden bar stops turning.
            mIndeterminateStartAngle = (mIndeterminateStartAngle + 6) % 360;
            if (getVisibility() == VISIBLE) {
                postInvalidateOnAnimation();
            }
        } else if (mMax > 0) {
            // Starting at -90 puts the start at the top, e.g. 25 of 100 sweeps 90 degrees, from
            // the top to the right side.
            canvas.drawArc(mArcRect, -90, 360f * mProgress / mMax, false, mProgressPaint);
        }
    }
}
