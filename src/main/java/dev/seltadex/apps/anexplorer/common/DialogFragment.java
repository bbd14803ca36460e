package dev.seltadex.apps.anexplorer.common;

/**
 * The base of the app's own dialog fragments, on the androidx DialogFragment.
 */
public class DialogFragment extends androidx.fragment.app.DialogFragment {
}
