/*
 * Gives the app's dialogs show and dismiss calls that do not throw once state is saved, plus a
 * builder for a standard AlertDialog. showSafely and dismissSafely hand off to the host's own
 * methods when the host is a ThinkActivity, and otherwise allow state loss. Builder gathers texts,
 * resource ids, a list, a content view and two buttons, and create turns them into one
 * AlertDialog; zero means unset for every resource id.
 */
package com.welvelix.common.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.welvelix.common.activity.ThinkActivity;

import java.util.List;

/**
 * Base of the app's dialogs: shown and dismissed without state loss, through the host's own safe
 * calls when the host is a ThinkActivity.
 */
public class ThinkDialogFragment extends DialogFragment {

    /**
     * For onCreateDialog when the dialog can not be built: the fragment removes itself and the
     * empty dialog goes with it.
     */
    public Dialog returnEmptyDialogAndDismiss() {
        // Dismissing first removes the fragment, but onCreateDialog must still return a dialog;
        // requireContext throws if the fragment is not attached.
        dismissAllowingStateLoss();
        return new AlertDialog.Builder(requireContext()).create();
    }

    /**
     * A ThinkActivity puts the show off until it is resumed; any other host commits allowing state
     * loss.
     */
    public void showSafely(FragmentActivity activity, String tag) {
        if (activity instanceof ThinkActivity) {
            ((ThinkActivity) activity).showDialogFragmentSafely(this, tag);
        } else {
            // If the host's state is already saved, this add may be lost instead of throwing.
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        }
    }

    public void dismissSafely(FragmentActivity activity) {
        if (activity instanceof ThinkActivity) {
            ((ThinkActivity) activity).dismissDialogFragmentSafely(this);
        } else {
            // Avoids an IllegalStateException after state save, at the cost that the dismissal may
            // not survive a restore.
            dismissAllowingStateLoss();
        }
    }

    /**
     * One row of a dialog list. Only name is shown; id lets the caller map the clicked position
     * back, e.g. mListItems.get(which).id.
     */
    public static class ListItemData {
        public int id;
        public String name;

        public ListItemData(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Builds an AlertDialog: an optional title view (mTitleViewResId on the colour
     * mImageTitleBgResId) above the title, then the message, the list or the content view, and the
     * buttons.
     */
    public static class Builder {
        public Context mContext;
        public int mTitleViewResId;
        /**
         * A colour resource, read with ContextCompat.getColor, not a drawable; 0 leaves the title
         * view's own background.
         */
        public int mImageTitleBgResId;
        public View mContentView;
        public String mTitle;
        public int mTitleResId;
        public CharSequence mMessageCharSequence;
        public int mMessageResId;
        public List<ListItemData> mListItems;
        public DialogInterface.OnClickListener mOnListItemClickListener;
        public int mPositiveButtonTextResId;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public int mNegativeButtonTextResId;
        public DialogInterface.OnClickListener mNegativeButtonListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * A title string set through the other overload still wins over this id, since create
         * prefers mTitle.
         */
        public Builder setTitle(int titleResId) {
            mTitleResId = titleResId;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setContentView(View contentView) {
            mContentView = contentView;
            return this;
        }

        public Builder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
            mPositiveButtonTextResId = textResId;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
            mNegativeButtonTextResId = textResId;
            mNegativeButtonListener = listener;
            return this;
        }

        /**
         * "which" is the position of the clicked row.
         */
        public Builder setOnListItemClick(DialogInterface.OnClickListener listener) {
            mOnListItemClickListener = listener;
            return this;
        }

        /**
         * The list is stored as passed, so later changes to it show up in the next create.
         */
        public Builder setListItems(List<ListItemData> listItems) {
            mListItems = listItems;
            return this;
        }

        public AlertDialog create() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // mTitle wins over mTitleResId; with neither set, title is null and no title text is
            // added.
            String title = mTitle != null ? mTitle : (mTitleResId != 0 ? mContext.getString(mTitleResId) : null);
            if (mTitleViewResId != 0) {
                // The title view replaces the standard title, so the title text goes below it.
                LinearLayout titleLayout = new LinearLayout(mContext);
                titleLayout.setOrientation(LinearLayout.VERTICAL);
                View titleView = View.inflate(mContext, mTitleViewResId, null);
                if (mImageTitleBgResId != 0) {
                    titleView.setBackgroundColor(ContextCompat.getColor(mContext, mImageTitleBgResId));
                }
                titleLayout.addView(titleView);
                if (title != null) {
                    TextView titleTextView = new TextView(mContext);
                    // AppCompat's title text style and dialog padding make the text look like a
                    // normal dialog title; bottom padding is 0 so it sits close to what follows.
                    TextViewCompat.setTextAppearance(titleTextView, androidx.appcompat.R.style.TextAppearance_AppCompat_Title);
                    int padding = mContext.getResources().getDimensionPixelSize(androidx.appcompat.R.dimen.abc_dialog_padding_material);
                    titleTextView.setPadding(padding, padding, padding, 0);
                    titleTextView.setText(title);
                    titleLayout.addView(titleTextView);
                }
                builder.setCustomTitle(titleLayout);
            } else if (title != null) {
                builder.setTitle(title);
            }
            // A char sequence wins over mMessageResId, so styled text can replace a resource
            // message.
            if (mMessageCharSequence != null) {
                builder.setMessage(mMessageCharSequence);
            } else if (mMessageResId != 0) {
                builder.setMessage(mMessageResId);
            }
            if (mListItems != null) {
                // Only names reach the dialog, so a row's position in the click callback equals
                // its index in mListItems.
                CharSequence[] names = new CharSequence[mListItems.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = mListItems.get(i).name;
                }
                builder.setItems(names, mOnListItemClickListener);
            }
            if (mContentView != null) {
                // The view must not already have a parent, or the dialog throws when it adds it;
                // this also rules out reusing one view across two create calls while the first
                // dialog holds it.
                builder.setView(mContentView);
            }
            // A button appears only with a non-zero text id; a null listener still lets the click
            // close the dialog.
            if (mPositiveButtonTextResId != 0) {
                builder.setPositiveButton(mPositiveButtonTextResId, mPositiveButtonListener);
            }
            if (mNegativeButtonTextResId != 0) {
                builder.setNegativeButton(mNegativeButtonTextResId, mNegativeButtonListener);
            }
            return builder.create();
        }
    }
}
