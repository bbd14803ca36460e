/*
 * Offers two moves: to another folder, which is handed to FileOperationDialogFragment, or into the
 * recycle bin, which this dialog runs itself. For the bin, a progress message that cannot be
 * cancelled stays up while a background task moves every document under one shared batch name.
 * When the task ends, the dialog is dismissed, a toast says whether all moves worked, and a
 * DocumentsActivity host reloads.
 */
package dev.seltadex.apps.anexplorer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.welvelix.common.ui.dialog.ThinkDialogFragment;

import dev.seltadex.apps.anexplorer.DocumentsActivity;
import dev.seltadex.apps.anexplorer.common.DialogBuilder;
import dev.seltadex.apps.anexplorer.misc.AsyncTask;
import dev.seltadex.apps.anexplorer.misc.EZFileUtils;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.ui.FileOperationDialogFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.ArrayList;

/**
 * Moves documents to a folder the user picks (the copy/move dialog in move mode), or into the
 * recycle bin in one batch behind a progress dialog; a toast tells the result and the main screen
 * reloads.
 */
public class MoveFragment extends ThinkDialogFragment {
    private static final String TAG = "MoveFragment";
    private static final String EXTRA_DOCS = "documents";

    public static void show(FragmentManager fm, ArrayList<DocumentInfo> docs, boolean toRecycleBin) {
        if (!toRecycleBin) {
            // The documents go to that dialog and this method returns; no MoveFragment is created.
            FileOperationDialogFragment.newInstance(2, docs).show(fm, "FileOperationDialogFragment");
            return;
        }
        final MoveFragment fragment = new MoveFragment();
        final Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_DOCS, docs);
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        // The task starts only on first creation; a dialog rebuilt from saved state does not start
        // a second run.
        if (savedInstanceState == null) {
            new MoveToRecycleBinTask(getArguments().<DocumentInfo>getParcelableArrayList(EXTRA_DOCS))
                    .executeOnExecutor(AsyncTask.sDefaultExecutor);
        }
        final DialogBuilder builder = new DialogBuilder(getActivity());
        builder.setCancelable(false);
        builder.mIndeterminate = true;
        builder.setMessage(R.string.moving_to_recycle_bin);
        return builder.create();
    }

    private class MoveToRecycleBinTask extends AsyncTask<Void, Void, Boolean> {
        private final ArrayList<DocumentInfo> mDocs;
        private final Context mContext;

        MoveToRecycleBinTask(ArrayList<DocumentInfo> docs) {
            mDocs = docs;
            // The application context outlives the fragment, so the task can still show its toast
            // after the dialog is gone.
            mContext = getActivity().getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // One batch folder for all, as a delete into the bin does
            final String batch = String.valueOf(System.currentTimeMillis());
            // The current time in milliseconds names the batch, so one run shares it. moved starts
            // true and is AND-ed with each result; &= does not short-circuit, so every document is
            // tried after a failure, and an empty list reports success.
            boolean moved = true;
            for (DocumentInfo doc : mDocs) {
                moved &= EZFileUtils.moveFileToRecycleBin(mContext, doc, batch);
            }
            return moved;
        }

        @Override
        public void onPostExecute(Boolean moved) {
            // Read before dismissing; it is null when the fragment is no longer attached, and then
            // the refresh below is skipped.
            final FragmentActivity activity = getActivity();
            if (isAdded()) {
                // Allowing state loss lets the dismiss go through after the host has saved its
                // state.
                dismissAllowingStateLoss();
            }
            Toast.makeText(mContext, moved ? R.string.move_succeed : R.string.move_failed, Toast.LENGTH_SHORT).show();
            if (activity instanceof DocumentsActivity) {
                ((DocumentsActivity) activity).refresh(0);
            }
        }
    }
}
