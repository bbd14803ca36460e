package dev.seltadex.apps.anexplorer.fragment;

import androidx.fragment.app.FragmentManager;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;

/**
 * Placeholder for a document's details, written by the file-operations issue (11); until then
 * the bottom bar's Info button shows nothing.
 */
public class DetailFragment {

    public static void show(FragmentManager fm, DocumentInfo doc) {
    }

    public static void showAsDialog(FragmentManager fm, DocumentInfo doc) {
    }
}
