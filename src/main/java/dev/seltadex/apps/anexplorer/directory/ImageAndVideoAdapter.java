/*
 * swapResult replaces the cursor, caches its row count and notifies both the RecyclerView and the
 * environment's empty state. Adapter positions include the optional header, which appears only
 * when the recommendation is enabled and mIsDirectoryMode is set. getItem turns positions into
 * cursor rows for binding and selection. Selection lives in the environment's MultiChoiceHelper,
 * keyed by adapter position, and is read back into DocumentInfo objects on demand.
 */
package dev.seltadex.apps.anexplorer.directory;

import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import dev.seltadex.apps.anexplorer.common.RecyclerFragment;
import dev.seltadex.apps.anexplorer.model.DirectoryResult;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.ArrayList;

/**
 * The rows of a directory's cursor, as a list or a grid after the icon helper's view mode. In
 * directory mode a gallery recommendation can head the listing; positions count it, so getItem
 * and the selection skip it.
 */
public class ImageAndVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_LIST = 1;
    private static final int TYPE_GRID = 2;

    public final RecyclerFragment.RecyclerItemClickListener.OnItemClickListener mListener;
    public final DocumentsAdapter.Environment mEnv;
    public final boolean mShowGalleryRecommendation;
    public HeaderButtonClickListener mHeaderButtonClickListener;
    public boolean mEditMode;
    /**
     * Changed only by swapResult, so getItemCount and isEmpty reflect the last swap.
     */
    public int mCursorCount;
    /**
     * Set from outside; it decides whether position 0 is the header, so every other position
     * depends on it.
     */
    public boolean mIsDirectoryMode;
    public Cursor mCursor;

    public ImageAndVideoAdapter(RecyclerFragment.RecyclerItemClickListener.OnItemClickListener listener,
                                DocumentsAdapter.Environment env, boolean showGalleryRecommendation) {
        mListener = listener;
        mEnv = env;
        mShowGalleryRecommendation = showGalleryRecommendation;
    }

    public void swapResult(DirectoryResult result) {
        mCursor = result != null ? result.cursor : null;
        mCursorCount = mCursor != null ? mCursor.getCount() : 0;
        notifyDataSetChanged();
        mEnv.setEmptyState();
    }

    private int getHeaderCount() {
        // 1 when the recommendation shows, else 0; this offset runs through getItem, getItemCount
        // and getItemViewType.
        return mShowGalleryRecommendation && mIsDirectoryMode ? 1 : 0;
    }

    /**
     * The cursor moved to the row at this adapter position, or null for the header or a position
     * out of range.
     */
    public Cursor getItem(int position) {
        final int index = position - getHeaderCount();
        // moveToPosition returns false past the last row. With a header, position 3 reads cursor
        // row 2, while position 0 and any position beyond the count give null. The returned cursor
        // is shared, so read it before the next getItem.
        if (mCursor == null || index < 0 || !mCursor.moveToPosition(index)) {
            return null;
        }
        return mCursor;
    }

    /**
     * Counts cursor rows only, so a listing showing just the header is still empty.
     */
    public boolean isEmpty() {
        return mCursorCount == 0;
    }

    public MultiChoiceHelper getMultiChoiceHelper() {
        return mEnv.getMultiChoiceHelper();
    }

    public int getCheckedItemCount() {
        return getMultiChoiceHelper().getCheckedItemCount();
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return getMultiChoiceHelper().checkStates;
    }

    public void setSelected(int position, boolean selected) {
        // The header and out-of-range positions can't be selected.
        if (getItem(position) == null) {
            return;
        }
        getMultiChoiceHelper().setItemChecked(position, selected, true);
    }

    public ArrayList<DocumentInfo> getSelectedItemDocumentInfos() {
        final ArrayList<DocumentInfo> docs = new ArrayList<>();
        final SparseBooleanArray checked = getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                // Checked keys are adapter positions, so getItem applies the header offset; keys
                // no longer backed by a row are skipped.
                final Cursor cursor = getItem(checked.keyAt(i));
                if (cursor != null) {
                    docs.add(DocumentInfo.fromDirectoryCursor(cursor));
                }
            }
        }
        return docs;
    }

    @Override
    public int getItemCount() {
        return mCursorCount + getHeaderCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderCount()) {
            return TYPE_HEADER;
        }
        // Mode 2 of the icon helper means grid; any other value gives list rows.
        return mEnv.getIconHelper().mMode == 2 ? TYPE_GRID : TYPE_LIST;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                // The header uses an anonymous ViewHolder with no binding of its own.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_gallery_recommendation, parent, false)) {
                };
            case TYPE_GRID:
                return new GridDocumentHolder(mEnv.getContext(), parent, mListener, mEnv);
            default:
                return new ListDocumentHolder(mEnv.getContext(), parent, R.layout.item_doc_list, mListener, mEnv);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Cursor cursor = getItem(position);
        // Holders that are ListDocumentHolder, subclasses included, get the row; the header and
        // any other holder stay as inflated.
        if (holder instanceof ListDocumentHolder && cursor != null) {
            ((ListDocumentHolder) holder).setData(cursor, position, mEditMode);
        }
    }

    /**
     * Listens to the gallery recommendation's buttons.
     */
    public interface HeaderButtonClickListener {
    }
}
