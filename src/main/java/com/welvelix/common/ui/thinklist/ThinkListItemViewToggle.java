/*
 * Puts a CustomToggleButton in the row's end container and sends taps on either the row or the
 * switch through one onItemClick, which asks the listener before moving the switch and tells it
 * afterwards. setToggleButtonStatus changes the switch silently, for setting it from stored state.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;

import dev.seltadex.apps.anexplorer.ui.CustomToggleButton;

/**
 * A row with a switch. A tap on the row or the switch asks the listener first, with the state
 * the switch is in (DeveloperActivity asks for a region when its switch is off); the switch moves
 * only if it agrees, and the listener then hears the new state.
 */
public class ThinkListItemViewToggle extends ThinkListItemView {
    public CustomToggleButton mToggleButton;
    public OnToggleButtonClickListener mToggleButtonClickListener;

    public ThinkListItemViewToggle(Context context, int itemId, String title, boolean toggleOn) {
        super(context, itemId, title);
        mToggleButton = new CustomToggleButton(context);
        mEndContainer.addView(mToggleButton);
        // The switch's own click goes through the same path, so tapping the switch and tapping the
        // row behave alike.
        mToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick();
            }
        });
        setToggleButtonStatus(toggleOn);
    }

    @Override
    public void onItemClick() {
        // The plain tap listener hears every tap, even one dropped below while the switch is still
        // sliding.
        super.onItemClick();
        // While the switch slides it still reports its old state, so taps then are dropped.
        if (mToggleButton.mIsTurningWithAnimation) {
            return;
        }
        // The wanted state is the opposite of the current one, e.g. a switch that is on gives
        // toggleOn false, and the listener is asked with true, its current state.
        boolean toggleOn = !mToggleButton.isTurnedOn();
        if (mToggleButtonClickListener != null
                && !mToggleButtonClickListener.beforeToggleButtonSwitched(this, mPosition, mItemId, !toggleOn)) {
            return;
        }
        if (toggleOn) {
            // Passing true here and false in setToggleButtonStatus is the only difference between
            // a tap and a silent set.
            mToggleButton.turnOn(true);
        } else {
            mToggleButton.turnOff(true);
        }
        if (mToggleButtonClickListener != null) {
            mToggleButtonClickListener.afterToggleButtonSwitched(this, mPosition, mItemId, toggleOn);
        }
    }

    public void setToggleButtonClickListener(OnToggleButtonClickListener listener) {
        mToggleButtonClickListener = listener;
    }

    /**
     * Sets the switch without asking or telling the listener.
     */
    public void setToggleButtonStatus(boolean toggleOn) {
        if (toggleOn) {
            mToggleButton.turnOn(false);
        } else {
            mToggleButton.turnOff(false);
        }
    }

    public interface OnToggleButtonClickListener {
        boolean beforeToggleButtonSwitched(View view, int position, int itemId, boolean toggleOn);

        void afterToggleButtonSwitched(View view, int position, int itemId, boolean toggleOn);
    }
}
