package dev.seltadex.apps.anexplorer.fragment;

import androidx.fragment.app.FragmentManager;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;

/**
 * Placeholder for the rename dialog, written by the file-operations issue (11). Rename is not on
 * the bottom bar, so nothing reaches it yet.
 */
public class RenameFragment {

    public static void show(FragmentManager fm, DocumentInfo doc) {
    }
}
