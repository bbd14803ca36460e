/*
 * Declares what a directory screen owes its fragments: the shared display State, document picking,
 * action mode, menu refresh and the card write-permission check; DocumentsActivity implements
 * every method.
 */
package dev.seltadex.apps.anexplorer;

import android.os.Parcelable;
import android.util.SparseArray;

import androidx.recyclerview.widget.RecyclerView;

import dev.seltadex.apps.anexplorer.common.ActionBarActivity;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import java.util.HashMap;

/**
 * A screen that shows directories: its display state and what its directory fragments ask of it.
 */
public abstract class BaseActivity extends ActionBarActivity {

    public abstract State getDisplayState();

    public abstract void onDocumentPicked(DocumentInfo doc);

    public abstract boolean getActionMode();

    public abstract void setActionMode(boolean actionMode);

    public abstract void setUpStatusBar();

    public abstract void updateActionItems(RecyclerView list);

    /**
     * True means the write needs the card's permission; DocumentsActivity also starts that request
     * before returning.
     */
    public abstract boolean isSAFIssue(String docId);

    public abstract void setInfoDrawerOpen(boolean open);

    public abstract boolean isShowAsDialog();

    /**
     * How directories are shown. action: 2 picks writable documents only, 5 opens directories
     * in manage mode, 6 manages files (the main screen). dirState keeps each directory's view
     * state by its key, for the way back.
     */
    public static class State {
        public int action;
        /**
         * DocumentsActivity opens its sort dialog on derivedSortOrder and stores the user's pick
         * in userSortOrder.
         */
        public int derivedSortOrder;
        public int userSortOrder;
        public boolean showHiddenFiles;
        public boolean showThumbnail = true;
        /**
         * Matches every type unless a screen narrows it.
         */
        public String[] acceptMimes = new String[]{"*/*"};
        public HashMap<String, SparseArray<Parcelable>> dirState = new HashMap<>();
    }
}
