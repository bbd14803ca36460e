/*
 * A switch view in which a holder image slides sideways over a background image, and both images
 * are tinted with on or off colors. Colors come from styled attributes when the view is inflated,
 * with color resources as fallbacks, and setHolderOnColor can replace the on colors later. turnOn
 * and turnOff either animate the holder over 150 ms, ignoring new requests while a slide runs, or
 * jump straight to the target after cancelling any slide. In the animated path the on/off flag
 * changes only when the slide ends, so isTurnedOn reports the old state during the move.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.welvelix.common.util.AndroidUtils;

import es.fileexplorer.filebrowser.ezfilemanager.R;

public class CustomToggleButton extends FrameLayout {
    public ImageView mBackground;
    public ImageView mHolder;

    /**
     * Updated only when a slide finishes or on the immediate path, never when a slide starts.
     */
    public boolean mIsTurnedOn = false;
    /**
     * Guard flag that is true from the start to the end of an animated slide.
     */
    public boolean mIsTurningWithAnimation = false;


    public int mHolderOnColor;
    public int mHolderOffColor;
    public int mBackgroundOnColor;
    public int mBackgroundOffColor;

    public interface ThinkToggleButtonListener {
    }

    public CustomToggleButton(Context context) {
        super(context);
        init(context, null);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setThinkToggleButtonListener(ThinkToggleButtonListener listener) {
    }

    /**
     * Inflates the layout into this view first, so the two findViewById lookups can find its
     * children.
     */
    public final void init(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.th_toggle_button, this);

        mBackground = findViewById(R.id.v_bg);
        mHolder = findViewById(R.id.v_holder);

        // Any attribute that is missing falls back to a color resource.
        TypedArray a = context.obtainStyledAttributes(attrs, dev.seltadex.apps.anexplorer.R.styleable.ThinkToggleButton, 0, 0);
        try {
            mHolderOnColor = a.getColor(dev.seltadex.apps.anexplorer.R.styleable.ThinkToggleButton_thHolderOnColor, ContextCompat.getColor(getContext(), R.color.th_primary));
            mHolderOffColor = a.getColor(dev.seltadex.apps.anexplorer.R.styleable.ThinkToggleButton_thHolderOffColor, ContextCompat.getColor(getContext(), R.color.th_toggle_button_hold_off));

            mBackgroundOnColor = a.getColor(dev.seltadex.apps.anexplorer.R.styleable.ThinkToggleButton_thBackgroundOnColor, ContextCompat.getColor(getContext(), R.color.th_toggle_button_bg_on));
            mBackgroundOffColor = a.getColor(dev.seltadex.apps.anexplorer.R.styleable.ThinkToggleButton_thBackgroundOffColor, ContextCompat.getColor(getContext(), R.color.th_toggle_button_bg_off));
        } finally {
            // Recycled in finally so the TypedArray is released even if reading a color throws.
            a.recycle();
        }
    }

    public boolean isTurnedOn() {
        return mIsTurnedOn;
    }

    public void setHolderOnColor(int holderOnColor) {
        mHolderOnColor = holderOnColor;
        // The alpha is 0.3 × 255 = 76.5, truncated to 76 (0x4C) and placed in the top byte, and
        // the holder's RGB fills the low 24 bits, so 0xFF2196F3 gives 0x4C2196F3.
        mBackgroundOnColor = (Math.min(255, Math.max(0, (int) (0.3f * 255))) << 24) + (holderOnColor & 0x00ffffff);
        // The images are only re-tinted when turnOn runs, because that is where the filters are
        // applied.
        invalidate();
    }

    public void turnOn(boolean touchFeedback) {
        if (touchFeedback) {
            // A touch request that arrives during a slide is dropped, so rapid taps do not stack
            // animations.
            if (mIsTurningWithAnimation) {
                return;
            }

            // The tint switches at once, and only the position is animated.
            mHolder.setColorFilter(mHolderOnColor);
            mBackground.setColorFilter(mBackgroundOnColor);
            mHolder.animate().x(endX()).setDuration(150L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsTurningWithAnimation = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsTurningWithAnimation = false;
                    mIsTurnedOn = true;
                }
            }).start();
        } else {
            mHolder.setColorFilter(mHolderOnColor);
            mBackground.setColorFilter(mBackgroundOnColor);
            // The flags are set after cancel(), so they match this call whatever the cancelled
            // slide left behind.
            mHolder.animate().cancel();
            mIsTurningWithAnimation = false;
            mHolder.setX(endX());
            mIsTurnedOn = true;
        }
    }

    public void turnOff(boolean touchFeedback) {
        if (touchFeedback) {
            if (mIsTurningWithAnimation) {
                return;
            }

            mHolder.setColorFilter(mHolderOffColor);
            mBackground.setColorFilter(mBackgroundOffColor);
            mHolder.animate().x(startX()).setDuration(150L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsTurningWithAnimation = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsTurningWithAnimation = false;
                    mIsTurnedOn = false;
                }
            }).start();
        } else {
            mHolder.setColorFilter(mHolderOffColor);
            mBackground.setColorFilter(mBackgroundOffColor);
            mHolder.animate().cancel();
            mIsTurningWithAnimation = false;
            mHolder.setX(startX());
            mIsTurnedOn = false;
        }
    }

    /**
     * The off position is 0 in left-to-right layouts and 20 dp in right-to-left layouts, and endX
     * mirrors this.
     */
    public final float startX() {
        if (AndroidUtils.isRTL(getContext())) {
            return AndroidUtils.dpToPx(getContext(), 20f);
        } else {
            return 0.0f;
        }
    }

    public final float endX() {
        if (AndroidUtils.isRTL(getContext())) {
            return 0.0f;
        } else {
            return AndroidUtils.dpToPx(getContext(), 20f);
        }
    }
}
