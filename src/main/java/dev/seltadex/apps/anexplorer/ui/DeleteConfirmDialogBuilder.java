/*
 * Builds the delete-confirmation dialog. It inflates a custom view, picks the title and note from
 * the recycle-bin setting and the two mode flags, and gives the view to the base builder. When the
 * bin is enabled and neither flag is set, a pre-checked box offers to move the items to the bin,
 * and toggling it rewrites the title. Callers read that choice through getCheckboxState. The
 * constructor also starts a parallel task that counts the files and their total size, and its
 * listener updates the details line.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welvelix.common.AsyncTaskHighPriority;

import dev.seltadex.apps.anexplorer.common.DialogBuilder;
import dev.seltadex.apps.anexplorer.directory.FileCountAndSizeAsyncTask;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.setting.SettingsActivity;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.ArrayList;

public class DeleteConfirmDialogBuilder extends DialogBuilder {
    public Context mContext;

    public CheckBox mRecycleBinCheckBox;
    public TextView mDetails;

    public DeleteConfirmDialogBuilder(Activity context, ArrayList<DocumentInfo> documentInfos,
                                      boolean isRecycleBinMode, boolean isIncludeSecondaryStorage) {
        super(context);
        mContext = context;
        LayoutInflater layoutInflater = context.getLayoutInflater();
        View customView = layoutInflater.inflate(R.layout.view_fragment_delete_confirm, null);

        final TextView title = customView.findViewById(R.id.tv_delete_title);
        mDetails = customView.findViewById(R.id.tv_delete_details);
        mRecycleBinCheckBox = customView.findViewById(R.id.cb_recycle_bin);
        TextView deleteNote = customView.findViewById(R.id.tv_delete_note);

        String delMessage;
        if (SettingsActivity.getRecycleBinState(context)) {
            // Recycle-bin mode and secondary storage both get the plain delete title plus a note,
            // and only the last branch shows the checkbox.
            if (isRecycleBinMode) {
                delMessage = context.getString(R.string.delete_item_count, documentInfos.size());
                deleteNote.setVisibility(View.VISIBLE);
                deleteNote.setText(context.getString(R.string.msg_delete_recycle_bin));
            } else if (isIncludeSecondaryStorage) {
                delMessage = context.getString(R.string.delete_item_count, documentInfos.size());
                deleteNote.setVisibility(View.VISIBLE);
                deleteNote.setText(context.getString(R.string.msg_delete_secondary_storage));
            } else {
                delMessage = context.getString(R.string.move_to_recycle_bin_item_count, documentInfos.size());
                mRecycleBinCheckBox.setVisibility(View.VISIBLE);
                // The box starts checked, so the move-to-bin title set below matches it.
                mRecycleBinCheckBox.setChecked(true);
                mRecycleBinCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keeps the title in step with the box each time it is clicked.
                        title.setText(mRecycleBinCheckBox.isChecked() ?
                                context.getString(R.string.move_to_recycle_bin_item_count, documentInfos.size()) :
                                context.getString(R.string.delete_item_count, documentInfos.size()));
                    }
                });
            }
        } else {
            delMessage = context.getString(R.string.delete_item_count, documentInfos.size());
        }

        title.setText(delMessage);
        // The inflated view is handed to the base builder through its inherited field.
        mCustomView = customView;

        // The listener field is initialized before this constructor body runs, and mDetails is
        // already bound, so progress callbacks have somewhere to write.
        FileCountAndSizeAsyncTask fileCountAndSizeAsyncTask = new FileCountAndSizeAsyncTask(context, documentInfos);
        fileCountAndSizeAsyncTask.setListener(mFileCountAndSizeAsyncTaskListener);
        AsyncTaskHighPriority.executeParallel(fileCountAndSizeAsyncTask);
    }

    /**
     * This only means something in the branch that shows the box, and otherwise it returns
     * whatever state the layout gave it.
     */
    public boolean getCheckboxState() {
        return mRecycleBinCheckBox.isChecked();
    }
    public FileCountAndSizeAsyncTask.FileCountAndSizeAsyncTaskListener mFileCountAndSizeAsyncTaskListener = new FileCountAndSizeAsyncTask.FileCountAndSizeAsyncTaskListener() {
        @Override
        public void onTaskStart(String messageLabel) {
            // Resets the details line to a zero count before any progress arrives.
            mDetails.setText(mContext.getString(R.string.recycle_bin_details, 0, "0MB"));
        }

        @Override
        public void onTaskProgressUpdate(long totalFileCount, long totalSize) {
            // Each update replaces the text with the running count and the byte total in a
            // readable localized form.
            mDetails.setText(mContext.getString(R.string.recycle_bin_details, totalFileCount, Formatter.formatFileSize(mContext, totalSize)));
        }

        @Override
        public void onTaskComplete() {
        }
    };
}
