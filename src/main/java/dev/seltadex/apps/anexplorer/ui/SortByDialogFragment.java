/*
 * Shows a dialog with eight sort buttons, one for each of name, type, date and size in each
 * direction, and reports which one the user taps. newInstance stores the current sort state in the
 * fragment arguments. onCreateView reads that state back to highlight the matching button and
 * makes the fragment the click handler for all eight buttons. A tap records the new state,
 * dismisses the dialog and passes the state to the listener set through setOnSortByListener.
 * onStart sizes the dialog window to most of the screen width and makes its background
 * transparent.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

public class SortByDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Held only in this field, so it is null until setOnSortByListener is called, and clicks then
     * notify nobody.
     */
    public OnSortByListener mListener;
    /**
     * -1 means no button has been chosen yet; onClick notifies the listener only once this holds a
     * real state.
     */
    public int mSortState = -1;

    /**
     * Keeping the state in the arguments bundle lets onCreateView read it back when the view is
     * built.
     */
    public static SortByDialogFragment newInstance(int sortState) {
        SortByDialogFragment fragment = new SortByDialogFragment();
        Bundle args = new Bundle();
        args.putInt("state", sortState);
        fragment.setArguments(args);
        return fragment;
    }

    // Sort states: 1/2 name up/down, 3/4 type up/down, 5/6 date up/down, 7/8 size up/down
    @Override
    public void onClick(View v) {
        // The size buttons map to 7/8 and the date buttons to 5/6, although the cases list size
        // before date.
        switch (v.getId()) {
            case R.id.iv_sort_name_up:
                mSortState = 1;
                // The dialog is dismissed before the listener is called, so the callback runs
                // after dismissal has begun.
                dismiss();
                break;
            case R.id.iv_sort_name_down:
                mSortState = 2;
                dismiss();
                break;
            case R.id.iv_sort_type_up:
                mSortState = 3;
                dismiss();
                break;
            case R.id.iv_sort_type_down:
                mSortState = 4;
                dismiss();
                break;
            case R.id.iv_sort_size_up:
                mSortState = 7;
                dismiss();
                break;
            case R.id.iv_sort_size_down:
                mSortState = 8;
                dismiss();
                break;
            case R.id.iv_sort_date_up:
                mSortState = 5;
                dismiss();
                break;
            case R.id.iv_sort_date_down:
                mSortState = 6;
                dismiss();
                break;
        }
        // A click on any view not listed above leaves mSortState as it was.
        if (mSortState != -1 && mListener != null) {
            mListener.onSortBy(mSortState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is built while the fragment is detached from an activity.
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // The no-title feature has to be requested before the dialog's content is set, which
        // happens after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a null parent the root's layout params are not applied; the window size is set
        // later in onStart.
        View view = inflater.inflate(R.layout.view_fragment_sort_by, null);
        ImageView iv_sort_name_up = view.findViewById(R.id.iv_sort_name_up);
        ImageView iv_sort_name_down = view.findViewById(R.id.iv_sort_name_down);
        ImageView iv_sort_type_up = view.findViewById(R.id.iv_sort_type_up);
        ImageView iv_sort_type_down = view.findViewById(R.id.iv_sort_type_down);
        ImageView iv_sort_size_up = view.findViewById(R.id.iv_sort_size_up);
        ImageView iv_sort_size_down = view.findViewById(R.id.iv_sort_size_down);
        ImageView iv_sort_date_up = view.findViewById(R.id.iv_sort_date_up);
        ImageView iv_sort_date_down = view.findViewById(R.id.iv_sort_date_down);
        iv_sort_name_up.setOnClickListener(this);
        iv_sort_name_down.setOnClickListener(this);
        iv_sort_type_up.setOnClickListener(this);
        iv_sort_type_down.setOnClickListener(this);
        iv_sort_size_up.setOnClickListener(this);
        iv_sort_size_down.setOnClickListener(this);
        iv_sort_date_up.setOnClickListener(this);
        iv_sort_date_down.setOnClickListener(this);

        // getInt returns 0 when the key is missing, and 0 or any value outside 1-8 leaves every
        // button unhighlighted.
        switch (getArguments().getInt("state")) {
            case 1:
                setBackground(iv_sort_name_up);
                break;
            case 2:
                setBackground(iv_sort_name_down);
                break;
            case 3:
                setBackground(iv_sort_type_up);
                break;
            case 4:
                setBackground(iv_sort_type_down);
                break;
            case 7:
                setBackground(iv_sort_size_up);
                break;
            case 8:
                setBackground(iv_sort_size_down);
                break;
            case 5:
                setBackground(iv_sort_date_up);
                break;
            case 6:
                setBackground(iv_sort_date_down);
                break;
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so its size and background can be set here.
        Dialog dlg = getDialog();
        if (dlg != null) {
            DisplayMetrics dm = new DisplayMetrics();
            Activity activity = getActivity();
            if (activity == null || dlg.getWindow() == null) {
                return;
            }
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The width is 85% of the screen width, truncated, e.g. 1080 px gives 918 px; the
            // height wraps the content.
            dlg.getWindow().setLayout((int) (dm.widthPixels * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent window background lets the layout's own shapes show instead of the
            // default dialog frame.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        }
    }

    /**
     * Marks the current sort button by tinting its icon with the primary color and giving it the
     * selection background shape. The view must be an ImageView because of the cast. Nothing
     * happens when the fragment has no activity.
     */
    public final void setBackground(View siv) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ImageView iv = (ImageView) siv;
        iv.setColorFilter(getResources().getColor(R.color.primaryColor));
        siv.setBackground(activity.getResources().getDrawable(R.drawable.shape_sort_selete));
    }

    /**
     * Receives one of the sort states 1-8 described above onClick.
     */
    public interface OnSortByListener {
        void onSortBy(int sortState);
    }

    public void setOnSortByListener(OnSortByListener mListener) {
        this.mListener = mListener;
    }
}
