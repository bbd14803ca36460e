/*
 * Keeps a running AsyncTask registered with TaskManager and computes file sizes for the documents
 * of a FileCountAndSizeAsyncTask. onPreExecute stores a weak reference under a random ID, creates
 * the Handler and notifies the listener that the task started. doInBackground measures each
 * document, either by its local path or by querying its provider children, and onPostExecute
 * removes the registry entry and notifies the listener that the task is complete. Every method
 * casts this to FileCountAndSizeAsyncTask, so any other subclass fails with a ClassCastException.
 */
package com.welvelix.common.business;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.text.TextUtils;
import android.util.Log;

import com.welvelix.common.util.DebugUtils;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.directory.FileCountAndSizeAsyncTask;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Sub class the managed async task to use.
 */
public abstract class ManagedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
        implements ManagedTask{

    /**
     * Each instance draws a fresh UUID, which is used both as the TaskManager key and as the ID
     * passed to onTaskStart.
     */
    public String mTaskId = UUID.randomUUID().toString();

    public Handler mHandler;

    @Override
    public final void onPostExecute(Result result) {
        TaskManager.getInstance().mManagedTasks.remove(mTaskId);
        FileCountAndSizeAsyncTask task = (FileCountAndSizeAsyncTask)this;
        FileCountAndSizeAsyncTask.FileCountAndSizeAsyncTaskListener listener = task.mListener;
        if (listener != null) {
            listener.onTaskComplete();
        }
    }


    @Override
    public final void onPreExecute() {
        // The weak reference keeps the registry from holding the task alive after it finishes.
        TaskManager.getInstance().mManagedTasks.put(mTaskId, new WeakReference<ManagedTask>(this));
        // Created on the thread that starts the task; doInBackground later uses it to run
        // onPostExecute back on this thread.
        mHandler = new Handler();
        FileCountAndSizeAsyncTask task = (FileCountAndSizeAsyncTask)this;
        FileCountAndSizeAsyncTask.FileCountAndSizeAsyncTaskListener listener = task.mListener;
        if (listener != null) {
            listener.onTaskStart(task.mTaskId);
        }
    }

    @Override
    public final Result doInBackground(Params... params) {
        FileCountAndSizeAsyncTask task = (FileCountAndSizeAsyncTask)this;
        // Cancellation is checked once, before the loop over mDocs starts.
        if (!task.isCancelled()) {
            for (DocumentInfo info : task.mDocs) {
                try {
                    // A document with a local path is measured directly; otherwise its children
                    // are listed through its content provider.
                    if (!TextUtils.isEmpty(info.path)) {
                        task.sizeGet(info);
                        continue;
                    }
                    // No local path, walk the children through the provider
                    Uri uri = DebugUtils.buildChildDocumentsUri(info.authority, info.documentId);
                    ContentProviderClient client = null;
                    Cursor cursor = null;
                    try {
                        // The activity is held weakly, so this throws if it has been collected;
                        // the outer catch then logs the failure for this document only.
                        client = DocumentsApplication.acquireUnstableProviderOrThrow(
                                task.mActivity.get().getContentResolver(), uri.getAuthority());
                        cursor = client.query(uri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                DocumentInfo childInfo = DocumentInfo.fromDirectoryCursor(cursor);
                                // Children without a local path are logged and not counted.
                                if (!TextUtils.isEmpty(childInfo.path)) {
                                    task.sizeGet(childInfo);
                                } else {
                                    Log.e("Documents", "failed to get file size!");
                                }
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        // Ignored, the size of this document stays unknown
                    } finally {
                        // The client is released before the cursor is closed, and a failing
                        // release cannot stop the cursor from being closed.
                        if (client != null) {
                            try {
                                client.release();
                            } catch (Exception e) {
                                // Ignored
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    // Cancellation exceptions are expected during a cancel, so they are not
                    // logged.
                    if (!(e instanceof OperationCanceledException)) {
                        Log.w("Documents", "Failed to calculate size for " + info.path + ": " + e);
                    }
                }
            }
        }
        if (isCancelled()) {
            // AsyncTask skips onPostExecute for cancelled tasks, so run it here
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(null);
                }
            });
        }
        return null;
    }


}
