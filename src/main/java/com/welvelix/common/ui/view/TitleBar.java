/*
 * Title bar widget with three stacked layouts (view, edit and search), of which only the one for
 * the current TitleMode is shown. Callers change fields or use the Configure builder, then call
 * apply() or refresh(), which restyles the current layout and calls refreshButtons() to rebuild
 * the left button and the right-hand action buttons. switchMode() cross-fades between layouts and
 * moves keyboard focus into or out of the search field. Right buttons beyond a per-layout slot
 * count go into an overflow button, which opens a PopupWindow menu listing the remaining actions.
 */
package com.welvelix.common.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.welvelix.common.ui.R;
import com.welvelix.common.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public class TitleBar extends FrameLayout {
    // Builder bound to this instance, created in init(); its setters write straight into this
    // bar's fields.
    public Configure mConfigure;
    public TitleMode mTitleMode = TitleMode.View;
    // Mode that was active before the last switchMode(); the edit-mode close button returns to it,
    // or to View while it is still null.
    public TitleMode mPreTitleMode = null;

    public int mBackgroundColor;

    // Each flag records that a caller chose a color explicitly; while a flag is false, refresh and
    // refreshButtons use the theme attribute or color resource instead of the matching color
    // field.
    public boolean mIsBackgroundColorSpecified = false;
    public boolean mIsTitleButtonColorFilterSpecified = false;
    public boolean mIsTitleTextColorSpecified = false;
    public boolean mIsSubTitleTextColorSpecified = false;

    public int mTitleButtonColorFilterColor;
    public int mTitleTextColor;
    public int mSubTitleTextColor;

    public EditTitleStyle mEditTitleStyle = EditTitleStyle.White;
    // Recomputed by refresh() from mEditTitleStyle, and read by refreshButtons() and
    // setOverflowButton(), so refresh must run before buttons are built in edit mode.
    public int mEditModeForegroundColor;
    public float mElevation;

    public OnClickListener mViewModeTitleOnclick;
    public OnClickListener mExitEditModeButtonOnclick;
    public OnClickListener mCleanSearchButtonOnClick;

    // Candidate right buttons for view and search modes; only entries with visible set are shown,
    // in list order.
    public List<TitleButtonInfo> mTitleButtonsInfoView;
    // Candidate right buttons for edit mode, filtered the same way.
    public List<TitleButtonInfo> mTitleButtonsInfoEdit;

    // When null, the view-mode left button is hidden and the title gets 15dp of start padding
    // instead.
    public LeftButtonInfo mLeftButtonInfo;

    public SearchModeViewHolder mSearchModeViewHolder;
    public ViewHolder mViewModeViewHolder;
    public ViewHolder mEditModeViewHolder;

    // Replaced each time an overflow button is tapped; menu rows dismiss whichever popup this
    // field holds at that moment.
    public PopupWindow mPopupWindow;

    public View mRootView;
    public Context mContext;

    public TitleBar(Context context) {
        super(context);
        init(context);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public Configure getConfigure() {
        return mConfigure;
    }

    public TitleMode getTitleMode() {
        return mTitleMode;
    }

    // Maps a mode to the root of its layout, which switchMode fades in or out.
    public final View getViewOfTitleMode(TitleMode mode) {
        switch (mode) {
            case View:
                return mViewModeViewHolder.containerView;
            case Edit:
                return mEditModeViewHolder.containerView;
            case Search:
                return mSearchModeViewHolder.containerView;
            default:
                return null;
        }
    }

    // Fills a holder from one mode's layout. findViewById returns null for ids the layout lacks,
    // so the progress bar and title text view are checked before use. The ellipsize mode comes
    // from the holder's titleTruncateAt, which is END unless changed before this call.
    public static void initViewHolder(ViewHolder holder, View containerView) {
        holder.containerView = containerView;

        holder.leftButton = containerView.findViewById(R.id.th_btn_title_left_button);
        holder.leftButtonHighlightDot = containerView.findViewById(R.id.th_iv_left_button_highlight_dot);

        holder.progressBar = containerView.findViewById(R.id.th_progress_bar);
        // The indeterminate spinner drawable is tinted a translucent white only from Lollipop
        // upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && holder.progressBar != null) {
            holder.progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#AAffffff"), PorterDuff.Mode.SRC_IN);
        }

        holder.titleArea = containerView.findViewById(R.id.th_v_title);
        holder.titleTextView = containerView.findViewById(R.id.th_tv_title);
        if (holder.titleTextView != null) {
            holder.titleTextView.setEllipsize(holder.titleTruncateAt);
        }
        holder.subtitleTextView = containerView.findViewById(R.id.th_tv_subtitle);
        holder.titleEndIconImageView = containerView.findViewById(R.id.th_iv_title_end_icon);

        holder.rightButtonsContainer = containerView.findViewById(R.id.ll_right_button_container);
    }

    // Chooses the edit list in Edit mode and the view list in both View and Search modes, then
    // keeps only visible entries. Always returns a new list, which is empty when the source list
    // is null.
    private List<TitleButtonInfo> getButtonItems() {
        List<TitleButtonInfo> infoList;
        if (mTitleMode == TitleMode.Edit) {
            infoList = mTitleButtonsInfoEdit;
        } else {
            infoList = mTitleButtonsInfoView;
        }
        List<TitleButtonInfo> titleButtonsInfo = new ArrayList<>();
        if (infoList != null) {
            for (TitleButtonInfo info : infoList) {
                if (info.visible) {
                    titleButtonsInfo.add(info);
                }
            }
        }
        return titleButtonsInfo;
    }

    // Shared by all three constructors. It inflates the layout with this view as parent, applies
    // the background and elevation, binds a holder to each mode layout and wires the search
    // controls. Finally only the layout of the current mode stays visible. The title text and
    // buttons are not filled here; that waits for refresh().
    public final void init(Context context) {
        mContext = context;
        mConfigure = new Configure();

        mRootView = LayoutInflater.from(context).inflate(R.layout.th_title_bar, this);

        if (mIsBackgroundColorSpecified) {
            setBackgroundColor(mBackgroundColor);
        } else {
            // Resolves the theme attribute to a color resource, with the bundled title bar color
            // as fallback when the theme does not define it.
            int colorId = AndroidUtils.getColorResIdOfAttr(getContext(), R.attr.colorThTitleBarBgPrimary, R.color.th_title_bar_bg);
            setBackgroundColor(ContextCompat.getColor(getContext(), colorId));
        }

        mElevation = getResources().getDimension(R.dimen.th_title_elevation);
        ViewCompat.setElevation(this, mElevation);

        mViewModeViewHolder = new ViewHolder();
        View viewModeView = mRootView.findViewById(R.id.mode_view);
        initViewHolder(mViewModeViewHolder, viewModeView);

        mEditModeViewHolder = new ViewHolder();
        View editModeView = mRootView.findViewById(R.id.mode_edit);
        initViewHolder(mEditModeViewHolder, editModeView);

        mSearchModeViewHolder = new SearchModeViewHolder();
        View searchModeView = mRootView.findViewById(R.id.mode_search);
        mSearchModeViewHolder.containerView = searchModeView;
        mSearchModeViewHolder.exitButton = searchModeView.findViewById(R.id.th_btn_exit);
        mSearchModeViewHolder.editText = searchModeView.findViewById(R.id.th_et_search);
        mSearchModeViewHolder.clearButton = searchModeView.findViewById(R.id.th_btn_clear_search);

        // The search exit button always returns to View mode, whatever mode came before Search.
        mSearchModeViewHolder.exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMode(TitleMode.View);
            }
        });

        // The field is emptied first, and the optional caller listener runs afterwards, so it sees
        // the cleared text.
        mSearchModeViewHolder.clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchModeViewHolder.editText.setText(null);
                if (mCleanSearchButtonOnClick != null) {
                    mCleanSearchButtonOnClick.onClick(v);
                }
            }
        });

        mSearchModeViewHolder.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Search action or enter key clears focus and hides the keyboard
        mSearchModeViewHolder.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // IME actions arrive with actionId set and may pass a null KeyEvent, while a
                // hardware Enter key arrives as an event, so both cases are tested.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    mSearchModeViewHolder.editText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
                        // The action counts as handled only when the input method service is
                        // available; otherwise false lets the default action run.
                        return true;
                    }
                }
                return false;
            }
        });

        // Show just the layout of the starting mode; switchMode later changes visibility only
        // through its animations.
        if (mTitleMode == TitleMode.View) {
            mViewModeViewHolder.containerView.setVisibility(VISIBLE);
            mEditModeViewHolder.containerView.setVisibility(GONE);
            mSearchModeViewHolder.containerView.setVisibility(GONE);
        } else if (mTitleMode == TitleMode.Edit) {
            mViewModeViewHolder.containerView.setVisibility(GONE);
            mEditModeViewHolder.containerView.setVisibility(VISIBLE);
            mSearchModeViewHolder.containerView.setVisibility(GONE);
        } else {
            mViewModeViewHolder.containerView.setVisibility(GONE);
            mEditModeViewHolder.containerView.setVisibility(GONE);
            mSearchModeViewHolder.containerView.setVisibility(VISIBLE);
        }
    }

    public void setSearchText(String searchText) {
        mSearchModeViewHolder.editText.setText(searchText);
    }

    // Sets how many right-button slots view mode has, overflow button included; refreshButtons
    // throws when the value is zero or negative. Edit mode keeps its own default of 2.
    public void setRightButtonCount(int rightButtonsCount) {
        mViewModeViewHolder.rightButtonsCount = rightButtonsCount;
    }

    // Affects only the view-mode title, and takes effect at once without a refresh.
    public void setTitleTextEllipsize(TextUtils.TruncateAt truncateAt) {
        mViewModeViewHolder.titleTextView.setEllipsize(truncateAt);
    }

    // Overrides View.isInEditMode, so any caller of that framework method sees true whenever this
    // bar is in Edit mode.
    @Override
    public boolean isInEditMode() {
        return mTitleMode == TitleMode.Edit;
    }

    // Does nothing when the mode is unchanged. Otherwise the new mode is stored and the bar
    // refreshed first, so the incoming layout is already filled in when it fades in. For example,
    // going from View to Search sets mPreTitleMode to View, fades the search layout from alpha 0
    // to 1 over 200ms, fades the view layout to 0 and hides it when that fade ends, then focuses
    // the search field.
    public void switchMode(TitleMode mode) {
        if (mTitleMode == mode) {
            return;
        }

        TitleMode currentTitleMode = mTitleMode;
        mTitleMode = mode;
        mPreTitleMode = currentTitleMode;
        refresh();

        final View fromView = getViewOfTitleMode(currentTitleMode);
        View toView = getViewOfTitleMode(mTitleMode);

        if (fromView != null && toView != null) {
            toView.setAlpha(0.0f);
            toView.setVisibility(VISIBLE);

            // Clearing the listener matters because a view's property animator keeps its listener
            // between runs; a hide-on-end listener left from this view's last fade-out would
            // otherwise set it to GONE again.
            toView.animate()
                    .alpha(1.0f)
                    .setDuration(200)
                    .setListener(null);

            fromView.animate()
                    .alpha(0)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            fromView.setVisibility(GONE);
                        }
                    });
        }

        // Action bar of search mode request focus and show keyboard
        if (mTitleMode == TitleMode.Search) {
            // SHOW_IMPLICIT asks the input method to show the keyboard without forcing it.
            mSearchModeViewHolder.editText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(mSearchModeViewHolder.editText, InputMethodManager.SHOW_IMPLICIT);
            }
        } else { // Other modes clear focus and hide keyboard
            // Leaving Search, or moving between View and Edit, always drops focus from the search
            // field so the keyboard does not stay open over another layout.
            mSearchModeViewHolder.editText.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }
        }
    }

    // Setting the flag makes later refreshes keep this color instead of the theme color. In the
    // Normal edit style it also becomes the edit-mode background.
    public void setTitleBarBackgroundColor(int color) {
        mIsBackgroundColorSpecified = true;
        setBackgroundColor(color);
        mBackgroundColor = color;
    }

    public LeftButtonInfo getLeftButtonInfo() {
        return mLeftButtonInfo;
    }

    // Rebuilds the visible content from stored state, then ends with refreshButtons(). The
    // edit-layout colors are updated in every mode, so they are already correct before a switch
    // into Edit. Only the layout of the current mode gets its text and widgets updated; the search
    // layout gets only the colors shared by the whole bar.
    public void refresh() {
        // Update background
        if (mIsBackgroundColorSpecified) {
            setBackgroundColor(mBackgroundColor);
        } else {
            int colorId = getTitleBarColorResourceId(getContext());
            setBackgroundColor(ContextCompat.getColor(getContext(), colorId));
        }
        ViewCompat.setElevation(this, mElevation);

        // Update components
        int editBackgroundColor;
        // White uses the edit-mode button and background colors. Normal reuses the view-mode
        // button color over the caller's background color, or over transparent when none was set.
        if (mEditTitleStyle == EditTitleStyle.White) {
            mEditModeForegroundColor = ContextCompat.getColor(mContext, R.color.th_title_bar_edit_mode_button);
            editBackgroundColor = mContext.getResources().getColor(R.color.th_title_bar_edit_mode_bg);
        } else {
            mEditModeForegroundColor = ContextCompat.getColor(mContext, R.color.th_title_bar_view_mode_button);
            editBackgroundColor = mIsBackgroundColorSpecified ? mBackgroundColor : mContext.getResources().getColor(R.color.transparent);
        }

        mEditModeViewHolder.containerView.setBackgroundColor(editBackgroundColor);
        mEditModeViewHolder.leftButton.setColorFilter(mEditModeForegroundColor);
        mEditModeViewHolder.titleTextView.setTextColor(mEditModeForegroundColor);

        if (mTitleMode == TitleMode.View) {

            // With no title text, both the title and the subtitle are hidden, and the padding, end
            // icon and click handling below are left as they were.
            if (TextUtils.isEmpty(mViewModeViewHolder.titleText)) {
                mViewModeViewHolder.titleTextView.setVisibility(View.GONE);
                mViewModeViewHolder.subtitleTextView.setVisibility(View.GONE);
            } else {
                // Has title
                mViewModeViewHolder.titleTextView.setVisibility(View.VISIBLE);
                mViewModeViewHolder.titleTextView.setText(mViewModeViewHolder.titleText);
                if (mIsTitleTextColorSpecified) {
                    mViewModeViewHolder.titleTextView.setTextColor(mTitleTextColor);
                }

                // The title uses the larger size when alone and the smaller with-subtitle size
                // when a subtitle is shown beneath it.
                if (TextUtils.isEmpty(mViewModeViewHolder.subtitleText)) {
                    mViewModeViewHolder.subtitleTextView.setVisibility(View.GONE);
                    mViewModeViewHolder.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_bar_title_text_size));
                } else {
                    // Has title and subtitle
                    mViewModeViewHolder.subtitleTextView.setVisibility(View.VISIBLE);
                    mViewModeViewHolder.subtitleTextView.setText(mViewModeViewHolder.subtitleText);
                    if (mIsSubTitleTextColorSpecified) {
                        mViewModeViewHolder.subtitleTextView.setTextColor(mSubTitleTextColor);
                    }
                    mViewModeViewHolder.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_bar_title_text_size_with_subtitle));
                }

                // Update title padding start
                if (mLeftButtonInfo == null) {
                    // With no left button the 15dp gap sits on the start side, which is the right
                    // edge in RTL layouts and the left edge otherwise.
                    if (AndroidUtils.isRTL(getContext())) {
                        mViewModeViewHolder.titleTextView.setPadding(0, 0, AndroidUtils.dpToPx(getContext(), 15), 0);
                        mViewModeViewHolder.subtitleTextView.setPadding(0, 0, AndroidUtils.dpToPx(getContext(), 15), 0);
                    } else {
                        mViewModeViewHolder.titleTextView.setPadding(AndroidUtils.dpToPx(getContext(), 15), 0, 0, 0);
                        mViewModeViewHolder.subtitleTextView.setPadding(AndroidUtils.dpToPx(getContext(), 15), 0, 0, 0);
                    }
                } else {
                    mViewModeViewHolder.titleTextView.setPadding(0, 0, 0, 0);
                    mViewModeViewHolder.subtitleTextView.setPadding(0, 0, 0, 0);
                }

                // Update title end icon
                if (mViewModeViewHolder.titleEndIcon == null) {
                    mViewModeViewHolder.titleEndIconImageView.setImageDrawable(null);
                    mViewModeViewHolder.titleEndIconImageView.setVisibility(View.GONE);
                } else {
                    mViewModeViewHolder.titleEndIconImageView.setImageDrawable(mViewModeViewHolder.titleEndIcon);
                    mViewModeViewHolder.titleEndIconImageView.setVisibility(View.VISIBLE);
                }

                // Update title click event
                if (mViewModeTitleOnclick == null) {
                    mViewModeViewHolder.titleArea.setBackground(null);
                    mViewModeViewHolder.titleArea.setClickable(false);
                    mViewModeViewHolder.titleArea.setOnClickListener(null);
                } else {
                    mViewModeViewHolder.titleArea.setBackgroundResource(R.drawable.th_title_button_bg_selector);
                    mViewModeViewHolder.titleArea.setClickable(true);
                    mViewModeViewHolder.titleArea.setOnClickListener(mViewModeTitleOnclick);
                }
            }
        } else if (mTitleMode == TitleMode.Edit) {
            // Update title text
            mEditModeViewHolder.titleTextView.setText(mEditModeViewHolder.titleText);
            // The text size is set only when the title was hidden, so a size set earlier on a
            // visible edit title is kept.
            if (mEditModeViewHolder.titleTextView.getVisibility() == GONE) {
                mEditModeViewHolder.titleTextView.setVisibility(VISIBLE);
                mEditModeViewHolder.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_bar_title_text_size_with_subtitle));
            }

            if (TextUtils.isEmpty(mEditModeViewHolder.subtitleText)) {
                mEditModeViewHolder.subtitleTextView.setVisibility(GONE);
            } else {
                mEditModeViewHolder.subtitleTextView.setVisibility(VISIBLE);
                mEditModeViewHolder.subtitleTextView.setText(mEditModeViewHolder.subtitleText);
            }
        }
        refreshButtons();

    }

    // Rebuilds the buttons of the current mode; Search mode is left untouched. In edit mode the
    // left button is always a close icon. The right-button container is cleared and filled again
    // on each call, so repeated refreshes do not stack buttons.
    public void refreshButtons() {

        if (mTitleMode == TitleMode.View) {
            // Update left button
            if (mLeftButtonInfo != null) {
                mViewModeViewHolder.leftButton.setImageDrawable(mLeftButtonInfo.iconResHolder.getIcon(getContext()));
                mViewModeViewHolder.leftButton.setColorFilter(
                        mIsTitleButtonColorFilterSpecified ? mTitleButtonColorFilterColor :
                                ContextCompat.getColor(getContext(), R.color.th_title_bar_view_mode_button));
                // The view-mode icon and color filter come from mLeftButtonInfo. The highlight dot
                // follows its highlight flag.
                mViewModeViewHolder.leftButton.setOnClickListener(mLeftButtonInfo.onClickListener);
                mViewModeViewHolder.leftButton.setVisibility(VISIBLE);
                mViewModeViewHolder.leftButtonHighlightDot.setVisibility(mLeftButtonInfo.highlight ? VISIBLE : GONE);
            } else {
                mViewModeViewHolder.leftButton.setVisibility(GONE);
            }
        } else if (mTitleMode == TitleMode.Edit) {
            mEditModeViewHolder.leftButton.setImageResource(R.drawable.th_ic_vector_title_close);
            // Closing edit mode goes back to the mode it was entered from, falling back to View.
            // The caller's exit listener runs after that switch.
            mEditModeViewHolder.leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPreTitleMode != null) {
                        switchMode(mPreTitleMode);
                    } else {
                        switchMode(TitleMode.View);
                    }
                    if (mExitEditModeButtonOnclick != null) {
                        mExitEditModeButtonOnclick.onClick(view);
                    }
                }
            });
            if (mEditModeViewHolder.leftButton.getVisibility() == GONE) {
                mEditModeViewHolder.leftButton.setVisibility(VISIBLE);
            }
        }

        if (mTitleMode == TitleMode.View) {
            // The slot count must be at least 1. Zero or a negative value throws here, before the
            // container is cleared.
            if (mViewModeViewHolder.rightButtonsCount <= 0) {
                throw new IllegalArgumentException("");
            }

            mViewModeViewHolder.rightButtonsContainer.removeAllViews();

            List<TitleButtonInfo> buttonItems = getButtonItems();

            if (buttonItems.size() > 0) {
                // The first alwaysShowButtonCount visible items become direct buttons, numbered by
                // their position in the filtered list; any remaining items are reached through one
                // overflow button added last.
                int alwaysShowButtonCount = getAlwaysShowButtonCount(mViewModeViewHolder, buttonItems.size());

                for (int i = 0; i < alwaysShowButtonCount; i++) {

                    View buttonView = View.inflate(getContext(), R.layout.th_title_button, null);
                    setButton(buttonView, buttonItems.get(i), i,
                            mIsTitleButtonColorFilterSpecified ? mTitleButtonColorFilterColor : ContextCompat.getColor(getContext(), R.color.th_title_bar_view_mode_button));

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mViewModeViewHolder.rightButtonsContainer.addView(buttonView, layoutParams);
                }

                if (buttonItems.size() > alwaysShowButtonCount) {
                    View overflowButtonView = View.inflate(getContext(), R.layout.th_title_button, null);
                    setOverflowButton(overflowButtonView, buttonItems, alwaysShowButtonCount);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mViewModeViewHolder.rightButtonsContainer.addView(overflowButtonView, layoutParams);
                }
            }
        } else if (mTitleMode == TitleMode.Edit) {
            if (mEditModeViewHolder.rightButtonsCount <= 0) {
                throw new IllegalArgumentException("");
            }

            mEditModeViewHolder.rightButtonsContainer.removeAllViews();

            List<TitleButtonInfo> buttonItems = getButtonItems();

            if (buttonItems.size() > 0) {
                int alwaysShowButtonCount = getAlwaysShowButtonCount(mEditModeViewHolder, buttonItems.size());

                for (int i = 0; i < alwaysShowButtonCount; i++) {
                    View buttonView = View.inflate(getContext(), R.layout.th_title_button, null);
                    // Edit-mode buttons are always filtered with the edit foreground color; the
                    // caller's title-button color applies only in view mode.
                    setButton(buttonView, buttonItems.get(i), i, mEditModeForegroundColor);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mEditModeViewHolder.rightButtonsContainer.addView(buttonView, layoutParams);
                }

                if (buttonItems.size() > alwaysShowButtonCount) {
                    View overflowButtonView = View.inflate(getContext(), R.layout.th_title_button, null);
                    setOverflowButton(overflowButtonView, buttonItems, alwaysShowButtonCount);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mEditModeViewHolder.rightButtonsContainer.addView(overflowButtonView, layoutParams);
                }
            }

        }
    }

    public final int getTitleBarColorResourceId(Context context) {
        return AndroidUtils.getColorResIdOfAttr(context, R.attr.colorThTitleBarBgPrimary, R.color.th_title_bar_bg);
    }

    // Takes the smaller of the item count and the slot count, then gives up one slot to the
    // overflow button when items do not fit or overflow is forced. Examples with 2 slots: 5 items
    // give 2, then 1 because 2 < 5, so one button plus overflow; 2 items give 2 with nothing
    // hidden; with forceOverflowButton, 1 item gives 0, so only the overflow button appears.
    public static int getAlwaysShowButtonCount(ViewHolder viewHolder, int buttonsCount) {
        int alwaysShowButtonCount = buttonsCount <= viewHolder.rightButtonsCount ? buttonsCount
                : viewHolder.rightButtonsCount;

        // Reserve one slot for the overflow button
        if (viewHolder.forceOverflowButton || alwaysShowButtonCount < buttonsCount) {
            alwaysShowButtonCount--;
        }

        return alwaysShowButtonCount;
    }

    // Fills one inflated button layout from an item. A null icon leaves the image view as
    // inflated. An AnimationDrawable icon is started here, so it plays once the button is shown.
    // The color filter is applied only when the item asks for it. A long press shows the item's
    // name in a toast under the button and vibrates briefly, and reports the press as consumed.
    public final void setButton(View buttonView, TitleButtonInfo buttonItemInfo, int position, int colorFilter) {
        ImageView buttonImageView = buttonView.findViewById(R.id.ib_right_button);
        final ImageView highlightImageView = buttonView.findViewById(R.id.iv_highlight_dot);

        Drawable icon = buttonItemInfo.iconResHolder.getIcon(getContext());

        if (icon != null) {
            buttonImageView.setImageDrawable(icon);
            if (icon instanceof AnimationDrawable) {
                ((AnimationDrawable) icon).start();
            }
        }

        if (buttonItemInfo.useColorFilter) {
            buttonImageView.setColorFilter(colorFilter);
        }
        buttonImageView.setOnClickListener(buttonItemInfo.onClickListener);

        // The name is resolved once, when the button is built, not at each long press.
        String buttonName = buttonItemInfo.getNameResHolder().getName(getContext());

        buttonImageView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showToast(view, buttonName);
                AndroidUtils.vibratePhone(getContext(), 50);
                return true;
            }
        });

        boolean isHighLight = buttonItemInfo.highlight;

        highlightImageView.setVisibility(isHighLight ? VISIBLE : GONE);

    }

    // Sets up the overflow button for the items from alwaysVisibleButtonCount to the end of the
    // list; a count larger than the list size throws. The popup menu is built anew on every tap,
    // from the list held at setup time.
    public final void setOverflowButton(View view, final List<TitleButtonInfo> titleButtonInfos, final int alwaysVisibleButtonCount) {
        if (alwaysVisibleButtonCount > titleButtonInfos.size()) {
            throw new IllegalArgumentException("alwaysVisibleButtonCount should not be great than titleButtonInfo count");
        }

        ImageView buttonImageView = view.findViewById(R.id.ib_right_button);
        final ImageView highlightImageView = view.findViewById(R.id.iv_highlight_dot);

        buttonImageView.setImageResource(R.drawable.th_ic_vector_more);

        // Matches the direct buttons: the edit foreground color in Edit mode, otherwise the
        // caller's title-button color or the default view-mode button color.
        buttonImageView.setColorFilter(mTitleMode == TitleMode.Edit ? mEditModeForegroundColor
                : (mIsTitleButtonColorFilterSpecified ? mTitleButtonColorFilterColor : ContextCompat.getColor(getContext(), R.color.th_title_bar_view_mode_button)));

        buttonImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                int itemCount = titleButtonInfos.size(); // Total item count.

                // Build the popup menu content
                LinearLayout linearLayout = (LinearLayout) View.inflate(getContext(), R.layout.th_popup_actionbar, null);
                // The popup layout is emptied before rows are added, so only menu rows remain in
                // it.
                linearLayout.removeAllViewsInLayout();

                for (int i = alwaysVisibleButtonCount; i < itemCount; i++) {
                    TitleButtonInfo titleButtonInfo = titleButtonInfos.get(i);

                    LinearLayout titleLayout = (LinearLayout) View.inflate(getContext(), R.layout.th_popup_action_menu_item, null);
                    ImageView menuItemIcon = titleLayout.findViewById(R.id.iv_menu_item_icon);

                    // Rows without an icon hide the icon view, so their text lines up without an
                    // empty gap.
                    Drawable icon = titleButtonInfo.getIconResHolder().getIcon(getContext());
                    if (icon != null) {
                        menuItemIcon.setImageDrawable(icon);
                    } else {
                        menuItemIcon.setVisibility(View.GONE);
                    }
                    if (titleButtonInfo.isUseColorFilter()) {
                        menuItemIcon.setColorFilter(getResources().getColor(R.color.th_menu_front_color));
                    }
                    TextView menuItemName = titleLayout.findViewById(R.id.tv_menu_item_name);

                    String buttonName = titleButtonInfo.getNameResHolder().getName(getContext());
                    menuItemName.setText(buttonName);

                    // A row closes the menu and runs its button's action.
                    titleLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View row) {
                            mPopupWindow.dismiss();
                            if (titleButtonInfo.onClickListener != null) {
                                titleButtonInfo.onClickListener.onClick(row);
                            }
                        }
                    });
                    linearLayout.addView(titleLayout);
                }

                // Measuring with zero specs means unspecified size on both axes, which yields the
                // width the rows want; that width becomes the popup width.
                linearLayout.measure(0, 0);
                int measureWidth = linearLayout.getMeasuredWidth();

                // Showing the popup menu
                mPopupWindow = new PopupWindow(linearLayout, measureWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                // A menu with a single row uses its own popup animation style; menus with more
                // rows use the other one.
                if (itemCount - alwaysVisibleButtonCount <= 1) {
                    mPopupWindow.setAnimationStyle(R.style.th_title_bar_menu_popup_animation_single);
                } else {
                    mPopupWindow.setAnimationStyle(R.style.th_title_bar_menu_popup_animation);
                }

                // Gravity.END exists from Jelly Bean MR1 on; earlier versions fall back to RIGHT.
                int gravity = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Gravity.END : Gravity.RIGHT;
                // The vertical offset of minus the anchor height makes the popup start level with
                // the overflow button's top instead of below it.
                mPopupWindow.showAsDropDown(view, 0, -view.getHeight(), gravity | Gravity.BOTTOM);
                // Focusable together with outside-touchable lets a tap outside the popup, or the
                // back key, dismiss it. update() applies the flags set after showAsDropDown to the
                // popup that is already showing.
                mPopupWindow.setFocusable(true);
                mPopupWindow.setTouchable(true);
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.update();
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                });
            }
        });

        final String moreLabel = getContext().getString(R.string.more);
        buttonImageView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showToast(view, moreLabel);
                AndroidUtils.vibratePhone(getContext(), 50);
                return true;
            }
        });

        // The overflow button shows a highlight dot when at least one hidden item is highlighted;
        // direct buttons show their own dots.
        boolean anyButtonHasLightDot = false;
        for (int i = alwaysVisibleButtonCount; i < titleButtonInfos.size(); i++) {
            if (titleButtonInfos.get(i).highlight) {
                anyButtonHasLightDot = true;
                break;
            }
        }

        highlightImageView.setVisibility(anyButtonHasLightDot ? VISIBLE : GONE);

    }

    // Places a short toast below the anchor. x is the anchor's screen x minus a horizontal offset,
    // clamped to 0, and y is its screen top plus its height plus a vertical offset. For example,
    // an anchor at x 40 with an offset of 60 gives x 0, not -20.
    @SuppressLint("RtlHardcoded")
    public final void showToast(View anchor, CharSequence title) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenX = location[0];
        int screenY = location[1];

        int offX = screenX - getResources().getDimensionPixelOffset(R.dimen.th_menu_toast_offset_x);
        if (offX < 0) {
            offX = 0;
        }

        int positionY = screenY
                + anchor.getHeight() // Height of the anchor view.
                + getResources().getDimensionPixelOffset(R.dimen.th_menu_toast_offset_y);

        Toast toast = Toast.makeText(getContext(), title, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.LEFT | Gravity.TOP, offX, positionY);
        toast.show();
    }

    private int getNavigationBarLandscapeWidth() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    // Left button settings; highlight starts false and controls the dot beside the left button in
    // view mode.
    public static class LeftButtonInfo {
        public IconResHolder iconResHolder;
        public OnClickListener onClickListener;
        public boolean highlight;

        public LeftButtonInfo(IconResHolder iconResHolder, OnClickListener onClickListener) {
            this.iconResHolder = iconResHolder;
            this.onClickListener = onClickListener;
            highlight = false;
        }
    }

    // One right-side action. visible decides whether it is offered at all, useColorFilter whether
    // the title bar tints its icon, and highlight whether a dot marks it or the overflow button
    // that holds it.
    public static class TitleButtonInfo {
        public IconResHolder iconResHolder;
        public NameResHolder nameResHolder;
        public OnClickListener onClickListener;
        public boolean useColorFilter;
        public boolean visible;
        public boolean highlight;

        public IconResHolder getIconResHolder() {
            return iconResHolder;
        }

        public NameResHolder getNameResHolder() {
            return nameResHolder;
        }

        public boolean isUseColorFilter() {
            return useColorFilter;
        }
    }

    // Views of the search layout, bound directly in init() rather than through initViewHolder.
    class SearchModeViewHolder {
        public View containerView;
        public View exitButton;
        public EditText editText;
        public View clearButton;
    }

    // Views and state of a view or edit layout. The text, icon and truncate fields hold what
    // refresh applies, and rightButtonsCount is the number of right slots, overflow button
    // included.
    private class ViewHolder {
        public View containerView;
        public ImageView leftButton;
        public ImageView leftButtonHighlightDot;
        public ProgressBar progressBar;
        public View titleArea;
        public TextView titleTextView;
        public TextView subtitleTextView;
        public TextUtils.TruncateAt titleTruncateAt = TextUtils.TruncateAt.END;
        public ImageView titleEndIconImageView;
        public LinearLayout rightButtonsContainer;
        public int rightButtonsCount = 2;
        /**
         * When true, getAlwaysShowButtonCount reserves a slot for the overflow button even when
         * every item would fit.
         */
        public boolean forceOverflowButton;
        public String titleText;
        public String subtitleText;
        public Drawable titleEndIcon;
    }

    public class Configure {
        /**
         * Installs a back-arrow left button with the given listener, replacing any earlier left
         * button; it is shown on the next apply().
         */
        public Configure showBackButton(OnClickListener onClickListener) {
            LeftButtonInfo leftButtonInfo = new LeftButtonInfo(new IconResHolder(R.drawable.th_ic_vector_arrow_back), onClickListener);
            mLeftButtonInfo = leftButtonInfo;
            return this;
        }

        /**
         * Stores the title for the View or Edit layout; a Search mode argument is ignored.
         */
        public Configure setTitleText(TitleMode titleMode, String title) {
            if (titleMode == TitleMode.View) {
                mViewModeViewHolder.titleText = title;
            } else if (titleMode == TitleMode.Edit) {
                mEditModeViewHolder.titleText = title;
            }
            return this;
        }

        /**
         * Ends a chain of Configure calls by refreshing the bar so the stored settings become
         * visible.
         */
        public TitleBar apply() {
            refresh();
            return TitleBar.this;
        }
    }

    // Icon source. A set drawable takes precedence over resId, and a resId of 0 means no resource,
    // so getIcon returns null when neither is set.
    public static class IconResHolder {
        public int resId = 0;
        public Drawable drawable;

        public IconResHolder(int resId) {
            this.resId = resId;
        }

        public Drawable getIcon(Context context) {
            if (drawable != null) {
                return drawable;
            }

            if (resId != 0) {
                return AppCompatResources.getDrawable(context, resId);
            }

            return null;
        }
    }

    // Label source. A set name takes precedence over resId, and getName returns null when neither
    // is set.
    public static class NameResHolder {
        int resId = 0;
        String name;

        public String getName(Context context) {
            if (name != null) {
                return name;
            }

            if (resId != 0) {
                return context.getString(resId);
            }

            return null;
        }
    }

    public enum TitleMode {
        View, Edit, Search
    }

    // White gives edit mode its own colors; Normal keeps the view-mode look, as refresh() shows.
    public enum EditTitleStyle {
        White, Normal
    }
}
