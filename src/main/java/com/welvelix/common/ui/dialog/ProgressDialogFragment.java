/*
 * Shows a dialog with a message and a circular progress bar for a running task, and can switch to
 * a result view with a status icon and a Done button. A Builder packs the settings into a
 * Parcelable Parameter kept in the fragment arguments. onCreateView reads that back, or the saved
 * state after recreation, inflates the layout and sets each part's visibility from the flags.
 * Cancel, Done, link, back-key and dismiss events go to a ProgressDialogListener. After recreation
 * the listener is looked up again by id from a hosting activity that implements
 * ProgressDialogBinder, and the dialog is closed if that activity says the task is no longer
 * running.
 */
package com.welvelix.common.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.ui.ProgressState;
import com.welvelix.common.ui.R;
import com.welvelix.common.ui.view.CircularProgressBar;

/**
 * A progress dialog that can also show a result state.
 */
public class ProgressDialogFragment extends ThinkDialogFragment {
    /**
     * Bundle keys used by buildArgs and onSaveInstanceState for writing and by onCreateView for
     * reading; each pair must use the same key.
     */
    private static final String KEY_PARAMETER = "parameter";
    private static final String KEY_LISTENER_ID = "listener_id";
    private static final String KEY_IS_RESULT_VIEW = "is_result_view";
    private static final String KEY_DIALOG_STATE = "dialog_state";

    public TextView mMessageTextView;
    public CircularProgressBar mCircularProgressBar;
    public TextView mPercentageTextView;
    public TextView mProgressValueTextView;
    public TextView mSubMessageTextView;
    /**
     * Applied only when greater than zero: the sub-message is fixed to that many lines and
     * overflow ends with an ellipsis; nothing in this class sets it.
     */
    public int mSubMessageLines;
    public Button mCancelButton;
    public Button mDoneButton;
    public Button mSecondButton;
    public TextView mLinkButtonTextView;

    public ImageView mResultStatusImageView;

    /**
     * Picks the result layout in onCreateView and decides whether cancel events are reported as
     * Done or Cancel; it is saved and restored across recreation.
     */
    public boolean mShowResult;
    /**
     * Chooses the result icon; saved as its mValue and read back through ProgressState.valueOf.
     */
    public ProgressState mDialogState = ProgressState.SUCCESS;

    /**
     * Kept so onDismiss can close the cancel confirmation if it is still open when this dialog
     * goes away.
     */
    public AlertDialog mConfirmDialog;

    public Parameter mParameter;

    /**
     * Taken from getId() in Builder.create; it is saved with the instance state and used to fetch
     * the listener from the binder after recreation.
     */
    public String mListenerId;

    public ProgressDialogListener mProgressDialogListener;

    /**
     * Only the Parameter goes into the arguments; the listener is set on the fragment field by
     * Builder.create.
     */
    public static Bundle buildArgs(Parameter parameter) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_PARAMETER, parameter);
        return args;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back key or outside touch, possible only while setCancelable(true) is in effect: in the
        // result view this counts as Done, otherwise as a cancel.
        if (mShowResult) {
            if (mProgressDialogListener != null) {
                mProgressDialogListener.onProgressDoneButtonClick(this);
            }
        } else {
            if (mProgressDialogListener != null) {
                mProgressDialogListener.onProgressCancelButtonClick(this);
            }
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On first creation only the Parameter comes from the arguments; after recreation the
        // Parameter, listener id, result flag and state all come from the saved bundle.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                mParameter = getArguments().getParcelable(KEY_PARAMETER);
            }
        } else {
            mParameter = savedInstanceState.getParcelable(KEY_PARAMETER);
            mListenerId = savedInstanceState.getString(KEY_LISTENER_ID);
            mShowResult = savedInstanceState.getBoolean(KEY_IS_RESULT_VIEW);
            mDialogState = ProgressState.valueOf(savedInstanceState.getInt(KEY_DIALOG_STATE));
        }

        // The fallback Parameter is indeterminate, not cancelable and has no message.
        if (mParameter == null) {
            mParameter = new Parameter();
        }

        // With autoIndeterminateOnly, a max of 0 or 1 gives the indeterminate bar; for example max
        // 1 gives indeterminate and max 5 gives a determinate bar.
        if (mParameter.autoIndeterminateOnly) {
            mParameter.indeterminateOnly = mParameter.max <= 1;
        }

        View view = inflater.inflate(R.layout.th_dialog_progress, container);
        mMessageTextView = view.findViewById(R.id.tv_message);
        mCircularProgressBar = view.findViewById(R.id.cpb_line);
        mPercentageTextView = view.findViewById(R.id.tv_percentage);
        mProgressValueTextView = view.findViewById(R.id.tv_progress_value);
        mSubMessageTextView = view.findViewById(R.id.tv_sub_message);
        mCancelButton = view.findViewById(R.id.btn_cancel);
        mDoneButton = view.findViewById(R.id.btn_done);
        mSecondButton = view.findViewById(R.id.btn_second_button);

        if (mSubMessageLines > 0) {
            mSubMessageTextView.setLines(mSubMessageLines);
            mSubMessageTextView.setEllipsize(TextUtils.TruncateAt.END);
        }

        FrameLayout extendTopArea = view.findViewById(R.id.v_extend_area_top);
        FrameLayout extendBottomArea = view.findViewById(R.id.v_extend_area_bottom);

        mResultStatusImageView = view.findViewById(R.id.iv_result);
        mLinkButtonTextView = view.findViewById(R.id.tv_link_button);

        view.setKeepScreenOn(mParameter.keepScreenOn);

        // Configure Cancel Type
        if (!mParameter.cancelable) {
            // Not cancelable: the back key does nothing and the cancel button is hidden, whatever
            // cancelType says.
            setCancelable(false);
            mCancelButton.setVisibility(View.GONE);
        } else if (mParameter.cancelType == CancelType.Button) {
            // Button mode keeps the back key inert, so only the confirmed cancel button reports a
            // cancel.
            setCancelable(false);
            mCancelButton.setVisibility(View.VISIBLE);
        } else {
            // BackKey and ButtonAndBackKey let the back key reach onCancel; only ButtonAndBackKey
            // also shows the button.
            setCancelable(true);
            if (mParameter.cancelType == CancelType.BackKey) {
                mCancelButton.setVisibility(View.GONE);
            } else {
                mCancelButton.setVisibility(View.VISIBLE);
            }
        }

        // The link is built only for non-empty text.
        if (!TextUtils.isEmpty(mParameter.linkButtonText)) {
            mLinkButtonTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mLinkButtonTextView.setClickable(true);
            // The whole text becomes one clickable span, so a tap anywhere in it reports
            // linkButtonTag to the listener.
            final SpannableString linkButtonSpanString = new SpannableString(mParameter.linkButtonText);
            linkButtonSpanString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (mProgressDialogListener != null) {
                        mProgressDialogListener.onProgressLinkButtonClick(ProgressDialogFragment.this, mParameter.linkButtonTag);
                    }
                    // Moves the selection back to the start after each click, so the span does not
                    // stay selected after the tap.
                    Selection.setSelection(linkButtonSpanString, 0);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The span colour comes from the colorThSecondary theme attribute with
                    // th_clickable_span as the fallback, and it is resolved on every draw-state
                    // update.
                    int clickableSpanResId = AndroidUtils.getColorResIdOfAttr(getContext(), R.attr.colorThSecondary, R.color.th_clickable_span);
                    ds.setColor(ContextCompat.getColor(getContext(), clickableSpanResId));
                }
            }, 0, linkButtonSpanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mLinkButtonTextView.setText(linkButtonSpanString);
            // A transparent highlight keeps the tapped link from showing a coloured background.
            mLinkButtonTextView.setHighlightColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }

        // Hide Result
        mResultStatusImageView.setVisibility(View.GONE);

        // Initialize Progress
        mCircularProgressBar.setVisibility(View.VISIBLE);
        mCircularProgressBar.setIndeterminate(mParameter.indeterminateOnly);

        if (!mParameter.indeterminateOnly) {
            // The bar always runs from 0 to 100 as a percentage, not up to the raw max.
            mCircularProgressBar.setMax(100);
            if (mParameter.max > 0) {
                // The max > 0 check avoids dividing by zero; for example progress 3 and max 4 give
                // 3*100/4 = 75. Multiplying before dividing keeps the integer result from
                // collapsing to 0.
                mCircularProgressBar.setProgress((int) (mParameter.progress * 100 / mParameter.max));
            }
        }

        mPercentageTextView.setVisibility(mParameter.indeterminateOnly ? View.GONE : View.VISIBLE);
        mProgressValueTextView.setVisibility(mParameter.indeterminateOnly ? View.GONE : View.VISIBLE);
        // hideProgressValue hides only the "progress/max" text, not the percentage.
        if (mParameter.hideProgressValue) {
            mProgressValueTextView.setVisibility(View.GONE);
        }
        mSubMessageTextView.setVisibility(View.GONE);

        // Binding events
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button never cancels directly; it opens a Yes/No confirmation owned
                // by the hosting activity.
                ThinkDialogFragment.Builder builder = new ThinkDialogFragment.Builder(getActivity());
                builder.setTitle(R.string.cancel);
                builder.mMessageResId = R.string.th_cancel_confirm;
                // Yes routes the same way as onCancel: Done in the result view, Cancel otherwise.
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 这里不需要dismiss, 上层来决定
                        // treat the cancel button as a cancel event
                        if (mShowResult) {
                            if (mProgressDialogListener != null) {
                                mProgressDialogListener.onProgressDoneButtonClick(ProgressDialogFragment.this);
                            }
                        } else {
                            if (mProgressDialogListener != null) {
                                mProgressDialogListener.onProgressCancelButtonClick(ProgressDialogFragment.this);
                            }
                        }
                    }
                });
                // No only closes the confirmation and leaves the progress dialog running.
                builder.setNegativeButton(R.string.no, null);
                // Stored so onDismiss can close it together with this dialog.
                mConfirmDialog = builder.create();
                mConfirmDialog.setOwnerActivity(getActivity());
                mConfirmDialog.show();
            }
        });

        // Done stays hidden until the result view is shown.
        mDoneButton.setVisibility(View.GONE);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismissal is requested before the listener is notified, and onDismiss will
                // also report onProgressDismiss.
                dismissSafely(getActivity());
                if (mProgressDialogListener != null) {
                    mProgressDialogListener.onProgressDoneButtonClick(ProgressDialogFragment.this);
                }
            }
        });

        // Repeats the max rule and updates the bar and percentage to match; the progress-value
        // view is not touched here.
        if (mParameter.autoIndeterminateOnly) {
            mParameter.indeterminateOnly = mParameter.max <= 1;
            mCircularProgressBar.setIndeterminate(mParameter.indeterminateOnly);
            mPercentageTextView.setVisibility(mParameter.indeterminateOnly ? View.GONE : View.VISIBLE);
        }

        // Update Initial Progress Value
        if (!mParameter.indeterminateOnly && mParameter.max > 0) {
            // For example progress 30 and max 120 give 25: th_percentage_text is formatted with
            // 25, the bar is set to 25, and the value text reads "30/120".
            int percent = (int) (mParameter.progress * 100 / mParameter.max);
            mPercentageTextView.setText(getString(R.string.th_percentage_text, percent));
            mCircularProgressBar.setProgress(percent);
            mProgressValueTextView.setText(mParameter.progress + "/" + mParameter.max);
        }

        mMessageTextView.setText(mParameter.message);

        // 初始化结果显示
        if (mShowResult) {
            mMessageTextView.setText(mParameter.message);

            // The result view swaps the cancel button for Done and hides the progress bar, texts,
            // link and second button.
            mDoneButton.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.GONE);
            mPercentageTextView.setVisibility(View.GONE);
            mCircularProgressBar.setVisibility(View.GONE);
            mProgressValueTextView.setVisibility(View.GONE);
            mSubMessageTextView.setVisibility(View.GONE);
            mLinkButtonTextView.setVisibility(View.GONE);

            // Show Result
            mResultStatusImageView.setVisibility(View.VISIBLE);
            mSecondButton.setVisibility(View.GONE);

            // Result icon by state ordinal: 1 = failed, 2 = warning, otherwise success
            int resId;
            switch (mDialogState.ordinal()) {
                case 1:
                    resId = R.drawable.th_ic_vector_failed;
                    break;
                case 2:
                    resId = R.drawable.th_ic_vector_warning;
                    break;
                case 0:
                default:
                    resId = R.drawable.th_ic_vector_success;
                    break;
            }
            mResultStatusImageView.setImageResource(resId);
            // The result view is always cancelable, so the back key counts as Done through
            // onCancel even when the Parameter was not cancelable.
            setCancelable(true);
        }

        // rebind listener if there is
        if (savedInstanceState != null && getActivity() instanceof ProgressDialogBinder) {
            ProgressDialogBinder binder = (ProgressDialogBinder) getActivity();
            // After recreation the binder decides whether the dialog is still needed, using the
            // taskId kept in the Parameter.
            if (!binder.isTaskPerforming(mParameter.taskId)) {
                // The task is no longer running, so close the recreated dialog
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the current thread's looper, so the dismissal runs after
                        // onCreateView has returned the view.
                        dismissSafely(getActivity());
                    }
                });
            } else if (mListenerId != null) {
                // The listener is restored only while the task is running and an id was saved;
                // otherwise it stays null and every callback is skipped.
                mProgressDialogListener = binder.getProgressDialogListener(mListenerId);
            }
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The open confirmation is closed first so it does not outlive this dialog; then the
        // listener is notified before the base dismissal runs.
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
        }
        if (mProgressDialogListener != null) {
            mProgressDialogListener.onProgressDismiss(this);
        }
        super.onDismiss(dialog);
    }

    /**
     * getId is the key the binder resolves after recreation, so each listener the binder can
     * return needs its own id.
     */
    public interface ProgressDialogListener {
        String getId();

        void onProgressCancelButtonClick(ProgressDialogFragment fragment);

        void onProgressDoneButtonClick(ProgressDialogFragment fragment);

        void onProgressLinkButtonClick(ProgressDialogFragment fragment, String linkButtonTag);

        void onProgressDismiss(ProgressDialogFragment fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything onCreateView reads back on recreation; the listener object itself is not
        // saved, only its id.
        outState.putParcelable(KEY_PARAMETER, mParameter);
        outState.putString(KEY_LISTENER_ID, mListenerId);
        outState.putBoolean(KEY_IS_RESULT_VIEW, mShowResult);
        outState.putInt(KEY_DIALOG_STATE, mDialogState.mValue);
        super.onSaveInstanceState(outState);
    }

    /**
     * The hosting activity implements this to hand back listeners by id and report whether a task
     * with a given id is still running.
     */
    public interface ProgressDialogBinder {
        ProgressDialogListener getProgressDialogListener(String listenerId);

        boolean isTaskPerforming(String taskId);
    }

    public static class Builder {
        public Context mAppContext;
        public Parameter mParameter;
        public ProgressDialogListener mProgressDialogListener;

        public Builder(Context context) {
            // Only the application context is stored, not the context passed in.
            mAppContext = context.getApplicationContext();
            mParameter = new Parameter();
        }

        public Builder setCancelable(boolean cancelable) {
            mParameter.cancelable = cancelable;
            return this;
        }

        public Builder setMessage(String message) {
            mParameter.message = message;
            return this;
        }

        /**
         * @param taskId The Id of the task that the dialog is hosting.
         */
        public ProgressDialogFragment create(String taskId) {

            // isTaskPerforming checks this id after recreation to decide whether to keep the
            // dialog.
            mParameter.taskId = taskId;

            ProgressDialogFragment fragment = new ProgressDialogFragment();
            fragment.setArguments(ProgressDialogFragment.buildArgs(mParameter));

            // The listener goes straight into the field, and its id is recorded so it can be found
            // again after recreation.
            fragment.mProgressDialogListener = mProgressDialogListener;
            if (fragment.mProgressDialogListener != null) {
                fragment.mListenerId = fragment.mProgressDialogListener.getId();
            }
            return fragment;
        }
    }

    /**
     * Written to the parcel by ordinal, so reordering these constants changes how saved parcels
     * read back.
     */
    private enum CancelType {
        Button,
        BackKey,
        ButtonAndBackKey
    }

    public static class Parameter implements Parcelable {
        // Task Id
        public String taskId;
        // Message Text
        public String message;

        public long progress = 0;
        public long max = 0;

        public boolean cancelable = false;
        public CancelType cancelType = CancelType.Button;
        public boolean indeterminateOnly = true;

        /**
         * 按钮文本
         */
        public String linkButtonText;

        /**
         * linkButtonText的标识
         */
        public String linkButtonTag;

        /**
         * While true, indeterminateOnly is derived from max in onCreateView and not taken as set.
         */
        public boolean autoIndeterminateOnly = true;
        public boolean hideProgressValue = false;
        public boolean keepScreenOn = false;

        /**
         * 执行任务结果展示之前的最小时间
         */
        public long minDurationBeforeShowResult = 1500;

        public Parameter() {
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them; any new field has to
         * be added at the same place in both.
         */
        public Parameter(Parcel in) {
            taskId = in.readString();
            message = in.readString();
            progress = in.readLong();
            max = in.readLong();
            cancelable = in.readByte() != 0;
            // Restored by ordinal index into values(), which matches the writeInt in
            // writeToParcel.
            cancelType = CancelType.values()[in.readInt()];
            indeterminateOnly = in.readByte() != 0;
            hideProgressValue = in.readByte() != 0;
            linkButtonText = in.readString();
            linkButtonTag = in.readString();
            keepScreenOn = in.readByte() != 0;
            minDurationBeforeShowResult = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(taskId);
            dest.writeString(message);
            dest.writeLong(progress);
            dest.writeLong(max);
            dest.writeByte((byte) (cancelable ? 1 : 0));
            dest.writeInt(cancelType.ordinal());
            dest.writeByte((byte) (indeterminateOnly ? 1 : 0));
            dest.writeByte((byte) (hideProgressValue ? 1 : 0));
            dest.writeString(linkButtonText);
            dest.writeString(linkButtonTag);
            dest.writeByte((byte) (keepScreenOn ? 1 : 0));
            dest.writeLong(minDurationBeforeShowResult);
        }

        /**
         * Used by Bundle.getParcelable in onCreateView to rebuild the Parameter from arguments or
         * saved state.
         */
        public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
            @Override
            public Parameter createFromParcel(Parcel in) {
                return new Parameter(in);
            }

            @Override
            public Parameter[] newArray(int size) {
                return new Parameter[size];
            }
        };
    }
}
