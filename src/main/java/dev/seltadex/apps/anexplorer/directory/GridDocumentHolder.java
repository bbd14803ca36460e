/*
 * A grid-cell document holder that keeps the behaviour of ListDocumentHolder and changes only the
 * layout resource it hands up.
 */
package dev.seltadex.apps.anexplorer.directory;

import android.content.Context;
import android.view.ViewGroup;

import dev.seltadex.apps.anexplorer.common.RecyclerFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

public class GridDocumentHolder extends ListDocumentHolder {

    public GridDocumentHolder(Context context, ViewGroup parent,
                              RecyclerFragment.RecyclerItemClickListener.OnItemClickListener listener,
                              DocumentsAdapter.Environment environment) {

        // The grid item layout takes the list layout's place; all other arguments pass straight
        // through.
        super(context, parent, R.layout.item_doc_grid, listener, environment);
    }
}
