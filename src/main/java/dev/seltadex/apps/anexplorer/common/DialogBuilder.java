/*
 * Collects a dialog's settings through chained setters and public fields, then builds an androidx
 * AlertDialog from them in create; showDialog creates and shows one in a single call. Nothing is
 * built before create runs, so every setting must be made first. Each call to create builds a new
 * dialog from the current fields. Zero resource ids and a null view leave that part out.
 */
package dev.seltadex.apps.anexplorer.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welvelix.common.util.AndroidUtils;

/**
 * Builds the app's plain dialogs: a message, or a custom view, with buttons. An indeterminate
 * dialog shows a spinner beside its message.
 */
public class DialogBuilder {
    public final Activity mActivity;
    /**
     * Applied twice in create: to the builder, which governs the back key, and to the dialog's
     * outside-touch cancel, so both follow this one flag.
     */
    public boolean mCancelable = true;
    /**
     * Set through the public fields, like mCustomView, as no setter here takes them; when true,
     * the spinner layout replaces any custom view.
     */
    public boolean mIndeterminate;
    public View mCustomView;
    public int mMessageResId;
    public int mPositiveButtonTextResId;
    public DialogInterface.OnClickListener mPositiveButtonListener;
    public int mNegativeButtonTextResId;
    public DialogInterface.OnClickListener mNegativeButtonListener;

    public DialogBuilder(Activity activity) {
        mActivity = activity;
    }

    public DialogBuilder setMessage(int messageResId) {
        mMessageResId = messageResId;
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public DialogBuilder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        mPositiveButtonTextResId = textResId;
        mPositiveButtonListener = listener;
        return this;
    }

    public DialogBuilder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
        mNegativeButtonTextResId = textResId;
        mNegativeButtonListener = listener;
        return this;
    }

    public Dialog create() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setCancelable(mCancelable);
        View view = mCustomView;
        if (mIndeterminate) {
            final LinearLayout layout = new LinearLayout(mActivity);
            // 24dp around the spinner row and between spinner and message, converted to pixels for
            // this screen.
            final int padding = AndroidUtils.dpToPx(mActivity, 24);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(mActivity));
            final TextView message = new TextView(mActivity);
            message.setPadding(padding, 0, 0, 0);
            if (mMessageResId != 0) {
                message.setText(mMessageResId);
            }
            layout.addView(message);
            view = layout;
        } else if (mMessageResId != 0) {
            builder.setMessage(mMessageResId);
        }
        if (view != null) {
            builder.setView(view);
        }
        // A zero text id leaves the button out, even when a listener was given.
        if (mPositiveButtonTextResId != 0) {
            builder.setPositiveButton(mPositiveButtonTextResId, mPositiveButtonListener);
        }
        if (mNegativeButtonTextResId != 0) {
            builder.setNegativeButton(mNegativeButtonTextResId, mNegativeButtonListener);
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(mCancelable);
        return dialog;
    }

    public void showDialog() {
        create().show();
    }
}
