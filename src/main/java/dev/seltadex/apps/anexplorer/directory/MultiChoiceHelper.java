/*
 * Keeps which rows are checked in a sparse map keyed by position and ties that map to a support
 * action mode. setItemChecked updates the map, redraws the row, starts the mode on a check and
 * finishes it when the map empties. However the mode ends, onDestroyActionMode runs, drops the
 * mode reference and clears every check. Mode callbacks go to the listener, except that action
 * item clicks go to menuItemClickListener first when it is set. The map is saved through a
 * parcelable state, and restoring a non-empty one starts the mode again.
 */
package dev.seltadex.apps.anexplorer.directory;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import dev.seltadex.apps.anexplorer.BaseActivity;

/**
 * The checked rows of a directory and the action mode that runs while any row is checked: the
 * mode starts with the first check and finishes when the last one is cleared.
 */
public class MultiChoiceHelper {

    public final BaseActivity mActivity;
    public final ImageAndVideoAdapter mAdapter;
    /**
     * Only checked positions are stored; a cleared row is deleted rather than kept as false, so
     * size() is the checked count.
     */
    public SparseBooleanArray checkStates = new SparseBooleanArray();
    public boolean mMultiChoiceActive;
    /**
     * Non-null while the mode runs; null before the first check and again once the mode is
     * destroyed.
     */
    public ActionMode mChoiceActionMode;
    public MultiChoiceModeListener mListener;
    /**
     * When set, action item clicks go here instead of to the listener.
     */
    public MenuItem.OnMenuItemClickListener menuItemClickListener;

    private final ActionMode.Callback mCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Without a listener this returns false, and an action mode whose create callback
            // returns false does not start.
            return mListener != null && mListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mListener != null && mListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (menuItemClickListener != null) {
                return menuItemClickListener.onMenuItemClick(item);
            }
            return mListener != null && mListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mListener != null) {
                mListener.onDestroyActionMode(mode);
            }
            // Nulled before clearChoices so that clearChoices does not call finish on the mode
            // that is already being destroyed.
            mChoiceActionMode = null;
            clearChoices();
        }
    };

    public MultiChoiceHelper(BaseActivity activity, ImageAndVideoAdapter adapter) {
        mActivity = activity;
        mAdapter = adapter;
    }

    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        mListener = listener;
    }

    /**
     * Equals the number of checked rows because cleared rows are deleted from the map.
     */
    public int getCheckedItemCount() {
        return checkStates.size();
    }

    public boolean isItemChecked(int position) {
        // A position that is not in the map reads as false.
        return checkStates.get(position);
    }

    public void clearChoices() {
        if (checkStates.size() > 0) {
            checkStates.clear();
            // Redraws every row, because any of them may have been checked.
            mAdapter.notifyDataSetChanged();
        }
        if (mChoiceActionMode != null) {
            // Finishing runs onDestroyActionMode, which nulls the mode and calls here again; by
            // then the map is empty and the mode is null, so the second call does nothing.
            mChoiceActionMode.finish();
        }
    }

    public void startSupportActionModeIfNeeded() {
        // Guards against a second mode; the field stays null when no mode is started.
        if (mChoiceActionMode == null) {
            mChoiceActionMode = mActivity.startSupportActionMode(mCallback);
        }
    }

    /**
     * Checks or clears a row and tells the listener; notifyChanged redraws the row.
     */
    public void setItemChecked(int position, boolean value, boolean notifyChanged) {
        // The old value decides whether the row needs a redraw, so an unchanged row is not
        // redrawn.
        final boolean oldValue = checkStates.get(position);
        if (value) {
            checkStates.put(position, true);
        } else {
            checkStates.delete(position);
        }
        if (oldValue != value && notifyChanged) {
            mAdapter.notifyItemChanged(position);
        }
        if (value) {
            // Only a check starts the mode; clearing a row never does.
            startSupportActionModeIfNeeded();
        }
        if (mChoiceActionMode != null) {
            // The position is passed as both position and id, and the listener hears every call
            // while the mode runs, even one that changed nothing.
            mListener.onItemCheckedStateChanged(mChoiceActionMode, position, position, value);
            if (checkStates.size() == 0) {
                // Clearing the last check ends the mode. Example: with rows 3 and 5 checked,
                // clearing 3 leaves size 1 and the mode keeps running; clearing 5 leaves 0 and
                // finishes it.
                mChoiceActionMode.finish();
            }
        }
    }

    public Parcelable onSaveInstanceState() {
        final SavedState savedState = new SavedState();
        // A copy is saved, so later checks do not change the saved state.
        savedState.checkStates = checkStates.clone();
        return savedState;
    }

    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            // The restored map replaces the current one; the adapter is not notified here.
            checkStates = savedState.checkStates;
            if (checkStates.size() > 0) {
                // A restored selection brings the action mode back.
                startSupportActionModeIfNeeded();
            }
        }
    }

    /**
     * Parcels only the checked map; the mode itself is rebuilt on restore.
     */
    static class SavedState implements Parcelable {
        SparseBooleanArray checkStates;

        SavedState() {
        }

        SavedState(Parcel in) {
            checkStates = in.readSparseBooleanArray();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeSparseBooleanArray(checkStates);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * An action mode callback that also hears of each row checked or cleared.
     */
    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }
}
