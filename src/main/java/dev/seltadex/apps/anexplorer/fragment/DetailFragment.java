/*
 * Builds a details dialog from the document in the arguments and fills the text fields of a layout
 * from it. A folder's size is left to FolderSizeAsyncTask, which gets the size TextView and the
 * path, while a file's size is formatted at once. Fields without a value keep whatever the layout
 * gives them.
 */
package dev.seltadex.apps.anexplorer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.welvelix.common.ui.dialog.ThinkDialogFragment;

import dev.seltadex.apps.anexplorer.directory.FolderSizeAsyncTask;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * A document's details: name, path, type, size (a folder's worked out in the background) and
 * when it was last modified.
 */
public class DetailFragment extends ThinkDialogFragment {
    private static final String TAG = "DetailFragment";
    private static final String EXTRA_DOC = "document";

    /**
     * For a screen with an info drawer; none of the app's screens has one (they show details as
     * a dialog), so the details come as the dialog here too.
     */
    public static void show(FragmentManager fm, DocumentInfo doc) {
        showAsDialog(fm, doc);
    }

    public static void showAsDialog(FragmentManager fm, DocumentInfo doc) {
        final DetailFragment fragment = new DetailFragment();
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_DOC, doc);
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DocumentInfo doc = getArguments().getParcelable(EXTRA_DOC);
        final View view = View.inflate(getActivity(), R.layout.fragment_detail, null);
        ((TextView) view.findViewById(R.id.tv_detail_name)).setText(doc.displayName);
        ((TextView) view.findViewById(R.id.tv_detail_path)).setText(doc.path);
        ((TextView) view.findViewById(R.id.tv_detail_type)).setText(doc.mimeType);
        final TextView size = view.findViewById(R.id.tv_detail_size);
        // Folders get a size only when they have a path; files show one only when it is not
        // negative, so a 0-byte file still shows its size.
        if (doc.isDirectory()) {
            if (doc.path != null) {
                new FolderSizeAsyncTask(size, doc.path).execute();
            }
        } else if (doc.size >= 0) {
            size.setText(Formatter.formatFileSize(getActivity(), doc.size));
        }
        // A time of 0 or less is taken as unknown and leaves the field as is; otherwise the field
        // shows date, time and year.
        if (doc.lastModified > 0) {
            ((TextView) view.findViewById(R.id.tv_detail_modified)).setText(DateUtils.formatDateTime(getActivity(),
                    doc.lastModified, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
        }
        // The only button is OK, which just closes the dialog.
        return new ThinkDialogFragment.Builder(getActivity()).setTitle(R.string.details).setContentView(view)
                .setPositiveButton(R.string.ok, null).create();
    }
}
