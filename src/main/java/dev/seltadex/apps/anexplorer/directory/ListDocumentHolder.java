/*
 * The constructor inflates the row, looks up its parts once and wires the click listeners; the
 * adapter calls setData at each bind to fill them from a cursor row. Selection lives in the
 * environment's MultiChoiceHelper, keyed by adapter position, so the click handler and setData
 * consult it instead of storing it here. The icon, popup button, size and select-sign views are
 * optional in the layout.
 */
package dev.seltadex.apps.anexplorer.directory;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dev.seltadex.apps.anexplorer.common.RecyclerFragment;
import dev.seltadex.apps.anexplorer.misc.Utils;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * One document row. A tap opens it, or toggles it while a selection is active; taps on the icon
 * and on the popup button go to the listener's onItemViewClick.
 */
public class ListDocumentHolder extends RecyclerView.ViewHolder {

    public final Context mContext;
    public final RecyclerFragment.RecyclerItemClickListener.OnItemClickListener mListener;
    public final DocumentsAdapter.Environment mEnv;
    public final TextView title;
    public final TextView size;
    public final ImageView iconMime;
    public final ImageView iconThumb;
    public final View iconView;
    public final View popupButton;
    public final View signSelect;
    public DocumentInfo mDoc;

    public ListDocumentHolder(Context context, ViewGroup parent, int layoutId,
                              RecyclerFragment.RecyclerItemClickListener.OnItemClickListener listener,
                              DocumentsAdapter.Environment environment) {
        super(LayoutInflater.from(context).inflate(layoutId, parent, false));
        mContext = context;
        mListener = listener;
        mEnv = environment;
        title = itemView.findViewById(android.R.id.title);
        size = itemView.findViewById(R.id.size);
        iconMime = itemView.findViewById(R.id.icon_mime);
        iconThumb = itemView.findViewById(R.id.icon_thumb);
        iconView = itemView.findViewById(android.R.id.icon);
        popupButton = itemView.findViewById(R.id.button_popup);
        signSelect = itemView.findViewById(R.id.sign_select);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row that is being removed or not yet laid out has NO_POSITION, and such taps
                // are dropped.
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final MultiChoiceHelper helper = mEnv.getMultiChoiceHelper();
                if (helper.mMultiChoiceActive) {
                    helper.setItemChecked(position, !helper.isItemChecked(position), true);
                } else {
                    mListener.onItemClick(v, position);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.onItemLongClick(v, getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        final View.OnClickListener viewClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemViewClick(v, getAdapterPosition());
            }
        };
        // Both targets share one listener, which tells them apart by the view passed in.
        if (iconView != null) {
            iconView.setOnClickListener(viewClick);
        }
        if (popupButton != null) {
            popupButton.setOnClickListener(viewClick);
        }
    }

    public void setData(Cursor cursor, int position, boolean editMode) {
        // fromDirectoryCursor reads the current row, so the cursor must already be positioned, as
        // getItem does.
        mDoc = DocumentInfo.fromDirectoryCursor(cursor);
        final boolean checked = mEnv.getMultiChoiceHelper().isItemChecked(position);
        // The activated state drives the row's selected look. The tick shows only while editing
        // and checked, and the popup button hides while editing.
        itemView.setActivated(checked);
        if (signSelect != null) {
            signSelect.setVisibility(editMode && checked ? View.VISIBLE : View.GONE);
        }
        if (popupButton != null) {
            popupButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        }
        title.setText(mDoc.displayName);
        // Grid tiles hide their titles when the environment asks. Otherwise the title is made
        // visible again, since holders are reused.
        if (mEnv.hideGridTiles() && mEnv.getIconHelper().mMode == 2) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
        }

        final boolean enabled = mEnv.isDocumentEnabled(mDoc.mimeType, mDoc.flags);
        itemView.setEnabled(enabled);
        // Disabled rows stay visible at half opacity and take no clicks.
        itemView.setAlpha(enabled ? 1f : 0.5f);

        // Stops any load left from the row's previous document and resets to the MIME icon with a
        // transparent thumbnail before loading starts for this one.
        mEnv.getIconHelper().stopLoading(iconThumb);
        iconMime.setAlpha(1f);
        iconThumb.setAlpha(0f);
        mEnv.getIconHelper().load(mDoc, iconThumb, iconMime);

        if (size != null) {
            // Folders clear the size, then fill it from a background task when they have a path;
            // files show their size, or nothing when the size is -1.
            if (Utils.isDir(mDoc.mimeType)) {
                size.setText(null);
                if (mDoc.path != null) {
                    new FolderSizeAsyncTask(size, mDoc.path).execute();
                }
            } else {
                size.setText(mDoc.size != -1 ? Formatter.formatFileSize(mContext, mDoc.size) : null);
            }
        }
    }
}
