/*
 * Sums file counts and byte sizes over documents, one per sizeGet call, using Utils on each
 * document's path, and pushes the running totals to an optional listener through progress updates,
 * which onProgressUpdate forwards.
 */
package dev.seltadex.apps.anexplorer.directory;

import android.app.Activity;
import android.util.Log;

import com.welvelix.common.business.ManagedAsyncTask;

import dev.seltadex.apps.anexplorer.misc.Utils;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FileCountAndSizeAsyncTask extends ManagedAsyncTask<Void,Long,Void> {
    public WeakReference<Activity> mActivity;

    public final ArrayList<DocumentInfo> mDocs;
    public FileCountAndSizeAsyncTaskListener mListener;
    public long mFileCount = 0;
    public long mFileSize = 0;

    public FileCountAndSizeAsyncTask(Activity activity, ArrayList<DocumentInfo> mDocs) {
        // Held weakly so a running task does not keep the activity from being garbage-collected.
        mActivity = new WeakReference<Activity>(activity);
        this.mDocs = mDocs;
    }

    @Override
    public void onProgressUpdate(Long... values) {
        // Ignores the passed values and forwards the current fields instead; with no listener set,
        // the update is dropped.
        if (mListener != null) {
            mListener.onTaskProgressUpdate(mFileCount, mFileSize);
        }
    }

    public void setListener(FileCountAndSizeAsyncTaskListener listener) {
        this.mListener = listener;
    }

    public final void sizeGet(DocumentInfo doc) {
        File file = new File(doc.path);
        // Totals keep growing across calls and are never reset here: documents of 3 files/100
        // bytes then 2 files/50 bytes give 5 and 150.
        mFileCount += Utils.getDirectoryFileCount(file);
        mFileSize += Utils.getDirectorySize(file);
        Log.d("Documents", "runInBackground: ===> { mFileCount = " + mFileCount + ", mFileSize = " + mFileSize + " }");
        publishProgress(mFileCount, mFileSize);
    }

    public interface FileCountAndSizeAsyncTaskListener {
        void onTaskStart(String message);

        void onTaskProgressUpdate(long fileCount, long fileSize);

        void onTaskComplete();
    }
}
