/*
 * Builds the custom view for a recycle-bin dialog about a list of documents, showing a
 * caller-supplied title and a details line with the file count and total size. The constructor
 * inflates the layout, hands it to the DialogBuilder parent as mCustomView, and at once starts a
 * FileCountAndSizeAsyncTask over the files. That task's listener rewrites the details text: zeros
 * when it starts, then the running count and formatted size on each progress update.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.welvelix.common.AsyncTaskHighPriority;

import dev.seltadex.apps.anexplorer.common.DialogBuilder;
import dev.seltadex.apps.anexplorer.directory.FileCountAndSizeAsyncTask;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.ArrayList;

public class RecycleBinDialogBuilder extends DialogBuilder {

    public TextView mDetails;
    public Context mContext;

    public RecycleBinDialogBuilder(Activity activity, ArrayList<DocumentInfo> files, String title) {
        super(activity);
        mContext = activity;
        View view = activity.getLayoutInflater().inflate(R.layout.view_fragment_recycle_bin, null);
        TextView TV_Title = view.findViewById(R.id.tv_delete_title);
        mDetails = view.findViewById(R.id.tv_delete_details);
        TV_Title.setText(title);
        mCustomView = view;
        FileCountAndSizeAsyncTask task = new FileCountAndSizeAsyncTask(activity, files);
        task.setListener(mFileCountAndSizeAsyncTaskListener);
        AsyncTaskHighPriority.executeParallel(task, new Void[0]);
    }

    public FileCountAndSizeAsyncTask.FileCountAndSizeAsyncTaskListener mFileCountAndSizeAsyncTaskListener = new FileCountAndSizeAsyncTask.FileCountAndSizeAsyncTaskListener() {
        @Override
        public void onTaskStart(String confirmedFileName) {
            // Shows a zero count and a fixed "0MB" until the first progress update arrives.
            mDetails.setText(mContext.getString(R.string.recycle_bin_details, 0, "0MB"));
        }

        // Nothing to do here, so the last progress text stays on screen.
        @Override
        public void onTaskComplete() {

        }

        @Override
        public void onTaskProgressUpdate(long totalCount, long totalSize) {
            // The string resource takes the count and a size string as format arguments, and
            // formatFileSize turns the raw byte total into a localized unit string.
            mDetails.setText(mContext.getString(R.string.recycle_bin_details, totalCount, Formatter.formatFileSize(mContext, totalSize)));
        }
    };
}
