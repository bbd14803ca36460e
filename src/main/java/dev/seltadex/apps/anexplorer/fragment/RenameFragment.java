/*
 * Shows a one-line field filled with the document's current name. On OK it renames the document
 * through DocumentsContract with the trimmed text, inside the click handler. A null result or any
 * exception shows the rename error, and a success reloads a DocumentsActivity host.
 */
package dev.seltadex.apps.anexplorer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.welvelix.common.ui.dialog.ThinkDialogFragment;

import dev.seltadex.apps.anexplorer.DocumentsActivity;
import dev.seltadex.apps.anexplorer.misc.Utils;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * Asks a new name for a document and renames it through its provider. The main screen reloads
 * after a rename; a refused one (the name is taken) shows an error.
 */
public class RenameFragment extends ThinkDialogFragment {
    private static final String TAG = "RenameFragment";
    private static final String EXTRA_DOC = "document";

    public EditText mNameEditText;

    public static void show(FragmentManager fm, DocumentInfo doc) {
        final RenameFragment fragment = new RenameFragment();
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_DOC, doc);
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DocumentInfo doc = getArguments().getParcelable(EXTRA_DOC);
        mNameEditText = new EditText(getActivity());
        mNameEditText.setSingleLine();
        // Prefilled, so the user edits the current name.
        mNameEditText.setText(doc.displayName);
        return new ThinkDialogFragment.Builder(getActivity()).setTitle(R.string.menu_rename).setContentView(mNameEditText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so leading or trailing spaces do not become part of the name.
                        rename(doc, mNameEditText.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
    }

    private void rename(DocumentInfo doc, String displayName) {
        final FragmentActivity activity = getActivity();
        Uri renamed = null;
        try {
            // The document is addressed by its derived Uri; the provider decides whether it
            // accepts the name.
            renamed = DocumentsContract.renameDocument(activity.getContentResolver(), doc.derivedUri, displayName);
        } catch (Exception e) {
            Log.w(TAG, "Failed to rename " + doc, e);
        }
        // An exception leaves renamed null, so both failures end in the same error; a success
        // under any host other than DocumentsActivity shows no change.
        if (renamed == null) {
            Utils.showError(activity, R.string.rename_error);
        } else if (activity instanceof DocumentsActivity) {
            ((DocumentsActivity) activity).refresh(0);
        }
    }
}
