/*
 * Draws a handle on the end edge and keeps it at the same fraction of its track as the list's
 * scroll position. Dragging needs the list given through setRecyclerView, while following scrolls
 * needs the listener from getOnScrollListener added to that list; the two are separate steps. The
 * view stays gone until setInUse(true). Every scroll or drag makes the handle fully opaque and
 * posts a fade that runs mTimeout milliseconds later.
 */
package dev.seltadex.apps.anexplorer.fastscroller.vertical;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * A handle along the right edge of a list. While in use it follows the list's scrolling, fades
 * out after the timeout, and dragging it scrolls the list to the same fraction of its items.
 */
public class VerticalRecyclerViewFastScroller extends FrameLayout {

    public RecyclerView mRecyclerView;
    public final View mHandle;
    public boolean mInUse;
    /**
     * Delay in milliseconds before the handle fades; left at 0, the fade is posted with no delay.
     */
    public long mTimeout;

    private final Runnable mHideHandle = new Runnable() {
        @Override
        public void run() {
            mHandle.animate().alpha(0f);
        }
    };

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The scrollable distance is the content height less the visible part. Example: range
            // 3000 and extent 1000 give 2000, and an offset of 500 gives fraction 0.25. A list
            // that fits gives 0 or less, and the handle stays at the top.
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            float fraction = range <= 0 ? 0f : (float) recyclerView.computeVerticalScrollOffset() / range;
            moveHandle(fraction);
            // Calls with dy 0 move the handle without showing it.
            if (dy != 0) {
                showHandle();
            }
        }
    };

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandle = new View(context);
        mHandle.setBackgroundResource(R.drawable.fast_scroller_handle);
        // Starts invisible; only showHandle makes it opaque.
        mHandle.setAlpha(0f);
        addView(mHandle, new LayoutParams(getResources().getDimensionPixelSize(R.dimen.fast_scroller_handle_width),
                getResources().getDimensionPixelSize(R.dimen.fast_scroller_handle_height), Gravity.END));
        setVisibility(View.GONE);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    /**
     * Only a scroller in use is shown; a short list does not need one.
     */
    public void setInUse(boolean inUse) {
        mInUse = inUse;
        setVisibility(inUse ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInUse || mRecyclerView == null || mRecyclerView.getAdapter() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle drags; any other goes on to the list below.
                if (event.getY() < mHandle.getY() || event.getY() > mHandle.getY() + mHandle.getHeight()) {
                    // Returning false for the down event means no further events of this gesture
                    // come to this view.
                    return false;
                }
                // A touch on the handle moves it at once, as a drag does.
            case MotionEvent.ACTION_MOVE:
                // The touch height over the view height, clamped to 0..1; the max with 1 avoids a
                // division by zero before layout.
                float fraction = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
                int count = mRecyclerView.getAdapter().getItemCount();
                // Maps the fraction to an item. Example: 50 items at fraction 0.5 give item 25;
                // fraction 1 gives 50, which the min brings back to the last index, 49.
                mRecyclerView.scrollToPosition(Math.min(count - 1, (int) (fraction * count)));
                moveHandle(fraction);
                showHandle();
                return true;
            default:
                // Up, cancel and other actions are consumed, so the gesture stays with the
                // scroller.
                return true;
        }
    }

    private void moveHandle(float fraction) {
        // The handle travels the view height less its own. Example: height 1000, handle 100 and
        // fraction 0.25 give y 225.
        mHandle.setY(fraction * Math.max(0, getHeight() - mHandle.getHeight()));
    }

    private void showHandle() {
        // Dropping the pending fade and any running animation restarts the timeout from now, so
        // the handle stays visible while scrolling goes on.
        removeCallbacks(mHideHandle);
        mHandle.animate().cancel();
        mHandle.setAlpha(1f);
        postDelayed(mHideHandle, mTimeout);
    }
}
