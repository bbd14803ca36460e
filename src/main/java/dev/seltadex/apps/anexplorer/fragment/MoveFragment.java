package dev.seltadex.apps.anexplorer.fragment;

import androidx.fragment.app.FragmentManager;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import java.util.ArrayList;

/**
 * Placeholder for the move dialog (to a folder or to the recycle bin), written by the
 * file-operations issue (11). Move is not on the bottom bar, so nothing reaches it yet.
 */
public class MoveFragment {

    public static void show(FragmentManager fm, ArrayList<DocumentInfo> docs, boolean toRecycleBin) {
    }
}
