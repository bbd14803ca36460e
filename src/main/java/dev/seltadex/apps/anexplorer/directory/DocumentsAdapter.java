/*
 * Holds only the Environment interface, which the adapter and its row holders call for context,
 * root, display state, icons, selection and empty-state updates.
 */
package dev.seltadex.apps.anexplorer.directory;

import android.content.Context;

import dev.seltadex.apps.anexplorer.BaseActivity.State;
import dev.seltadex.apps.anexplorer.misc.IconHelper;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

/**
 * What a directory's adapter and its rows read from the fragment that shows them.
 */
public class DocumentsAdapter {

    public interface Environment {
        Context getContext();

        RootInfo getRoot();

        DocumentInfo getDocumentInfo();

        int getType();

        State getDisplayState();

        IconHelper getIconHelper();

        MultiChoiceHelper getMultiChoiceHelper();

        /**
         * ListDocumentHolder dims and disables the rows for which this returns false.
         */
        boolean isDocumentEnabled(String mimeType, int flags);

        boolean isApp();

        boolean hideGridTiles();

        void setEmptyState();
    }
}
