/*
 * Holds the ChooseDirectoryFragment for DocumentsAdapter, which casts its listener to this type to
 * reach the fragment's views, stack and loader.
 */
package dev.seltadex.apps.anexplorer.ui;

public class DocumentsListener implements ChooseDirectoryFragment.DocumentsAdapter.DocumentsAdapterListener {
    private final ChooseDirectoryFragment fragment;

    public DocumentsListener(ChooseDirectoryFragment fragment) {
        this.fragment = fragment;
    }

    public ChooseDirectoryFragment getFragment(){
        return fragment;
    }
}
