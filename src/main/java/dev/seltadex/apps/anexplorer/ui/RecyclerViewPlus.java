/*
 * A RecyclerView subclass that picks its layout manager from a styled "type" attribute: a vertical
 * list, columns sized from a column width, a horizontal list, or a grid with a fixed span count.
 * The constructor reads the attributes once and passes the type to setType, which builds and
 * installs the matching layout manager. For the column type, onMeasure recomputes the grid's span
 * count from the measured width on every measure pass, and getSpanCount reports the same value to
 * callers.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dev.seltadex.apps.anexplorer.R;

public class RecyclerViewPlus extends RecyclerViewCompat {

    /**
     * Fixed at construction from the spanCount attribute, defaulting to 1. It is the span for type
     * 3 and the value getSpanCount returns for every type except 1.
     */
    public final int spanCount;
    // -1 until a type is set; 0 list, 1 columns, 2 horizontal list, 3 grid
    public int mType = -1;
    /**
     * Width of one column in pixels, used only by type 1; it is -1 when the attribute is absent.
     */
    public int columnWidth;
    public RecyclerView.LayoutManager layoutManager;
    public Context mContext;

    public RecyclerViewPlus(Context context) {
        this(context, null);
    }

    public RecyclerViewPlus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // The TypedArray must be released with recycle() once all values are read.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RecyclerViewPlus, defStyle, 0);
        int type    = a.getInt(R.styleable.RecyclerViewPlus_type, 0);
        columnWidth = a.getDimensionPixelSize(R.styleable.RecyclerViewPlus_columnWidth, -1);
        spanCount   = a.getInt(R.styleable.RecyclerViewPlus_spanCount, 1);
        a.recycle();

        // Because mType starts at -1, this call always gets past setType's early return, even for
        // the default type 0, so a layout manager is always installed.
        setType(type);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public int getSpanCount() {
        // For the column type the span is the measured width divided by the column width, floored,
        // with a minimum of 1. For example, 1080 px / 300 px gives 3.
        return mType==1 ? Math.max( 1, getMeasuredWidth() / columnWidth) : spanCount;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs only when a positive column width was given. Otherwise the grid keeps the span of 1
        // it was created with.
        if(mType == 1 && columnWidth > 0){
            // A view narrower than one column, e.g. 250 px against 300 px, still gets 1 span.
            int spanCount = Math.max( 1, getMeasuredWidth() / columnWidth );
            ((GridLayoutManager)layoutManager).setSpanCount(spanCount);
        }
    }

    public void setType(int type) {
        // Passing the current type keeps the existing layout manager instead of replacing it.
        if(mType==type) {
            return;
        }

        mType = type;
        switch(mType){
            case 0:
                layoutManager = new LinearLayoutManagerCompat(mContext,
                        LinearLayoutManager.VERTICAL, false);
                break;

            case 1:
                // span count is recalculated from columnWidth in onMeasure
                layoutManager = new GridLayoutManager(mContext, 1);
                break;
                
            case 2:
                layoutManager = new LinearLayoutManagerCompat(mContext,
                        LinearLayoutManager.HORIZONTAL, false);
                break;
                
            case 3:
                layoutManager = new GridLayoutManager(mContext, spanCount);
                break;

            // Unknown values get a vertical list, but mType still records the unknown number.
            default:
                layoutManager = new LinearLayoutManagerCompat(mContext,
                        LinearLayoutManager.VERTICAL, false);

                break;
        }
        // Installs the new manager, replacing any previous one.
        setLayoutManager(layoutManager);
    }
}
