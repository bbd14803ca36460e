/*
 * The constructor tags the size view with the task, and onPostExecute writes the size only if the
 * view still carries that tag. A recycled row that started a newer task therefore ignores the
 * older result. preempt sets a flag that both doInBackground and onPostExecute read.
 */
package dev.seltadex.apps.anexplorer.directory;

import android.text.format.Formatter;
import android.widget.TextView;

import dev.seltadex.apps.anexplorer.misc.AsyncTask;
import dev.seltadex.apps.anexplorer.misc.Utils;

import java.io.File;

/**
 * Works out a folder's size off the UI thread and shows it in the row's size view. The task is
 * the view's tag while it runs; a preempted task shows nothing.
 */
public class FolderSizeAsyncTask extends AsyncTask<Void, Void, Long> {

    public final TextView mSizeView;
    public final String mPath;
    /**
     * volatile, since preempt may run on one thread while doInBackground reads the flag on
     * another.
     */
    public volatile boolean mPreempted;

    public FolderSizeAsyncTask(TextView sizeView, String path) {
        mSizeView = sizeView;
        mPath = path;
        sizeView.setTag(this);
    }

    public void preempt() {
        mPreempted = true;
        cancel(false);
    }

    @Override
    protected Long doInBackground(Void... params) {
        if (mPreempted) {
            return null;
        }
        return Utils.getDirectorySize(new File(mPath));
    }

    @Override
    public void onPostExecute(Long size) {
        if (mPreempted || size == null || mSizeView.getTag() != this) {
            return;
        }
        mSizeView.setTag(null);
        mSizeView.setText(Formatter.formatFileSize(mSizeView.getContext(), size));
    }
}
