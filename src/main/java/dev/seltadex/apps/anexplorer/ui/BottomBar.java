/*
 * Builds a row of buttons from a list of ButtonInfo entries, plus an optional more button that
 * opens a popup listing further entries. Callers fill both lists through the Configure builder
 * from getConfigure() and then call apply(). apply() makes refresh() rebuild every button view
 * from the current lists. A tap on any enabled button, in the bar or the popup, is reported to the
 * OnMenuClickListener with that button's id. The current popup is kept in mPopupWindow so that
 * tapping one of its items can dismiss it.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.List;

/**
 * A bottom bar with buttons, and can configure a menu for more buttons.
 */
public class BottomBar extends FrameLayout {

    /**
     * Created once in init; its setters write straight into this bar's list fields.
     */
    public Configure mConfigure;
    public LinearLayout mBarButtonsContainer;

    /**
     * Lists are stored by reference, so changes to them only show after the next refresh().
     */
    public List<ButtonInfo> mBarButtonInfos;
    public List<ButtonInfo> mMenuButtonInfos;
    /**
     * Read only inside refresh(), so changing it needs another apply() or refresh() to take
     * effect.
     */
    public boolean mShowMenuEntrance;
    /**
     * Holds the popup most recently shown; set back to null when one of its items is tapped.
     */
    public PopupWindow mPopupWindow;

    public OnMenuClickListener mOnMenuClickListener;

    public BottomBar(Context context) {
        super(context);
        init(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Configure getConfigure() {
        return mConfigure;
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setOnMenuClickListener(OnMenuClickListener l) {
        mOnMenuClickListener = l;
    }

    public void setShowMenuEntrance(boolean show) {
        mShowMenuEntrance = show;
    }

    /**
     * Inflates th_bottom_bar into this frame and keeps the inner LinearLayout that refresh()
     * fills.
     */
    public final void init(Context context) {
        mConfigure = new Configure();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.th_bottom_bar, this);

        mBarButtonsContainer = v.findViewById(R.id.ll_bar_buttons);
    }

    /**
     * Clears and rebuilds all button views. With a null or empty bar list nothing is added, not
     * even the more button, whatever the menu list holds.
     */
    public void refresh() {
        mBarButtonsContainer.removeAllViews();

        if (mBarButtonInfos != null && mBarButtonInfos.size() > 0) {
            for (final ButtonInfo buttonInfo : mBarButtonInfos) {
                // Hidden entries are skipped entirely, so they take no slot in the row.
                if (!buttonInfo.visible) {
                    continue;
                }
                final View buttonContentView = LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_bar_button, mBarButtonsContainer, false);

                ImageView iconImageView = buttonContentView.findViewById(R.id.iv_menu);
                TextView nameTextView = buttonContentView.findViewById(R.id.tv_menu_name);

                iconImageView.setImageResource(buttonInfo.iconResId);
                // Disabled buttons get no click listener, so taps do nothing; the colours below
                // only grey them out.
                if (buttonInfo.enabled) {
                    buttonContentView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnMenuClickListener != null) {
                                mOnMenuClickListener.onMenuClick(buttonInfo.id);
                            }
                        }
                    });
                }
                iconImageView.setColorFilter(ContextCompat.getColor(getContext(), buttonInfo.enabled
                        ? R.color.th_bottom_bar_button
                        : R.color.th_bottom_bar_button_disabled));
                nameTextView.setTextColor(ContextCompat.getColor(getContext(), buttonInfo.enabled
                        ? R.color.bottom_bar_text_color
                        : R.color.bottom_bar_text_disabled_color));

                buttonContentView.setBackgroundResource(R.drawable.th_bg_ripple_select);
                nameTextView.setText(buttonInfo.nameResId);
                mBarButtonsContainer.addView(buttonContentView);
            }

            // The more button needs the flag set and a non-empty menu list, and it always comes
            // last, after the visible bar buttons.
            if (mShowMenuEntrance && mMenuButtonInfos != null && mMenuButtonInfos.size() > 0) {

                final View buttonContentView = LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_bar_button, mBarButtonsContainer, false);

                ImageView iconImageView = buttonContentView.findViewById(R.id.iv_menu);
                TextView nameTextView = buttonContentView.findViewById(R.id.tv_menu_name);

                iconImageView.setImageResource(R.drawable.th_ic_vector_more);
                iconImageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.th_bottom_bar_button));
                buttonContentView.setBackgroundResource(R.drawable.th_bg_ripple_select);
                nameTextView.setText(R.string.more);

                // The more button counts as enabled if at least one menu entry is enabled. With
                // every entry disabled it is drawn greyed and gets no listener, so the popup
                // cannot be opened.
                boolean enabled = false;
                if (mMenuButtonInfos != null) {
                    for (ButtonInfo info : mMenuButtonInfos) {
                        if (info.enabled) {
                            enabled = true;
                            break;
                        }
                    }
                }
                iconImageView.setColorFilter(ContextCompat.getColor(getContext(), enabled
                        ? R.color.th_bottom_bar_button
                        : R.color.th_bottom_bar_button_disabled));


                nameTextView.setTextColor(ContextCompat.getColor(getContext(), enabled
                        ? R.color.bottom_bar_text_color
                        : R.color.bottom_bar_text_disabled_color));

                if (enabled) {
                    buttonContentView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDropDownMenu(v, mMenuButtonInfos);
                        }
                    });
                }

                mBarButtonsContainer.addView(buttonContentView);
            }
        }

    }

    /**
     * Builds a new popup on each call, with one row per entry in list order, and shows nothing for
     * a null or empty list.
     */
    public final void showDropDownMenu(View anchor, List<ButtonInfo> buttonInfos) {
        if (buttonInfos == null || buttonInfos.size() <= 0) {
            return;
        }

        LinearLayout actionMenuContainer = (LinearLayout) View.inflate(getContext(), R.layout.th_popup_actionbar, null);
        // Clears any children the inflated layout brought along, so only the rows added below
        // appear.
        actionMenuContainer.removeAllViewsInLayout();

        int count = buttonInfos.size();
        for (int i = 0; i < count; i++) {
            final ButtonInfo buttonInfo = buttonInfos.get(i);

            LinearLayout actionMenuItemView = (LinearLayout) View.inflate(getContext(), R.layout.th_popup_action_menu_item, null);

            ImageView iconIV = actionMenuItemView.findViewById(R.id.iv_menu_item_icon);
            iconIV.setImageResource(buttonInfo.iconResId);
            iconIV.setColorFilter(ContextCompat.getColor(getContext(), R.color.th_menu_front_color));

            TextView nameTV = actionMenuItemView.findViewById(R.id.tv_menu_item_name);
            nameTV.setText(buttonInfo.nameResId);

            // As in the bar, disabled rows get no listener; enabled rows dismiss the popup first
            // and then notify the listener.
            if (buttonInfo.enabled) {
                actionMenuItemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPopupWindow != null) {
                            mPopupWindow.dismiss();
                            mPopupWindow = null;
                        }

                        if (mOnMenuClickListener != null) {
                            mOnMenuClickListener.onMenuClick(buttonInfo.id);
                        }
                    }
                });
            }

            iconIV.setColorFilter(ContextCompat.getColor(getContext(), buttonInfo.enabled
                    ? R.color.th_bottom_bar_button
                    : R.color.th_bottom_bar_button_disabled));
            nameTV.setTextColor(ContextCompat.getColor(getContext(), buttonInfo.enabled
                    ? R.color.bottom_bar_text_color
                    : R.color.bottom_bar_text_disabled_color));

            actionMenuContainer.addView(actionMenuItemView);
        }

        // Measuring with 0, 0 (UNSPECIFIED) gives the menu's natural size, which sets the popup
        // width and how far the popup is lifted above the anchor.
        actionMenuContainer.measure(0, 0);
        int menuWidth = actionMenuContainer.getMeasuredWidth();
        int menuHeight = actionMenuContainer.getMeasuredHeight();

        mPopupWindow = new PopupWindow(actionMenuContainer, menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        int menuTopMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.th_menu_top_margin);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);

        boolean isRTL = false;
        int x = 0;
        // Puts the menu's bottom edge at the anchor's top, moved down by the margin: anchor top
        // 1800, menu 400 tall, margin 16 gives y = 1416.
        int y = location[1] - menuHeight + menuTopMargin;

        // Layout direction is read only on API 17 and later; on older versions the bar is treated
        // as left-to-right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRTL = getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        // In left-to-right layouts x becomes the screen width, pushing the popup to the right
        // edge; in right-to-left layouts x stays 0.
        if (!isRTL) {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay()
                    .getMetrics(dm);
            x = dm.widthPixels;
        }
        mPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        // These flags are set after showing the popup, and update() then applies them to the
        // window already on screen.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
    }

    /**
     * id is what the listener receives, and iconResId and nameResId are a drawable and a string
     * resource. visible defaults to true and is checked only when building bar buttons.
     */
    public static class ButtonInfo {
        public final int id;

        public final int weight;
        public int iconResId;
        public int nameResId;
        public boolean visible = true;

        public boolean enabled;

        public ButtonInfo(int id, int weight, int iconResId, int nameResId, boolean enabled) {
            this.iconResId = iconResId;
            this.nameResId = nameResId;
            this.id = id;
            this.weight = weight;
            this.enabled = enabled;
        }
    }

    /**
     * An inner class, so each instance writes into its own BottomBar. The setters chain, and
     * nothing is redrawn until apply() calls refresh().
     */
    public class Configure {
        public Configure setBarButtons(List<ButtonInfo> buttonInfos) {
            mBarButtonInfos = buttonInfos;
            return this;
        }

        public Configure setMenuButtons(List<ButtonInfo> buttonInfos) {
            mMenuButtonInfos = buttonInfos;
            return this;
        }

        public BottomBar apply() {
            refresh();
            return BottomBar.this;
        }
    }

    /**
     * Receives the id of the tapped enabled entry, from the bar or the popup; a tap on the more
     * button itself is never reported.
     */
    public interface OnMenuClickListener {
        void onMenuClick(int menuId);
    }
}
