/*
 * Extracts the document given as the intent's data uri in a background UncompressTask, showing a
 * progress dialog while it runs and a result toast before finishing. The task resolves the uri
 * into a DocumentInfo, either directly for the app's own external storage authority or through a
 * MediaStore file path, and passes its derived uri to DebugUtils.uncompressDocument. Any
 * resolution failure yields false. Results reach the activity only through UncompressTaskListener,
 * which changeActivity swaps for the recreated activity's listener.
 */
package dev.seltadex.apps.anexplorer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.welvelix.common.util.DebugUtils;

import com.welvelix.common.AsyncTaskHighPriority;
import com.welvelix.common.BaseAsyncTask;
import com.welvelix.common.ThLog;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.dialog.ProgressDialogFragment;

import dev.seltadex.apps.anexplorer.common.ActionBarActivity;
import dev.seltadex.apps.anexplorer.common.MediaStoreHelper;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;
import java.io.FileNotFoundException;

public class UncompressActivity extends ActionBarActivity {
    public static final ThLog gDebug = ThLog.fromClass(UncompressActivity.class);

    /**
     * A final field, so that UncompressTask.changeActivity can fetch the recreated activity's
     * listener instance.
     */
    public final UncompressTask.UncompressTaskListener mUncompressTaskListener = new UncompressTask.UncompressTaskListener() {

        @Override
        public void onUncompressPreExecute() {
            // Looking the dialog up by its tag first keeps a single progress dialog under this
            // tag.
            if (getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment") == null) {
                new ProgressDialogFragment.Builder(UncompressActivity.this).setMessage(getString(R.string.uncompressing_files)).create("").showSafely(UncompressActivity.this, "ProgressDialogFragment");
            }
        }

        @Override
        public void onUncompressPostExecute(boolean result) {
            ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
            if (progressDialogFragment != null) {
                progressDialogFragment.dismissSafely(UncompressActivity.this);
            }

            // Either outcome is shown as a short toast through the application context, and then
            // the activity finishes.
            if (result) {
                Toast.makeText(getApplicationContext(), R.string.uncompress_successfully, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.uncompress_error, Toast.LENGTH_SHORT).show();
            }

            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that no transition animation plays for this activity.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        // Returning here keeps a recreated activity from starting a second extraction; the running
        // one reports to it through changeActivity.
        if (savedInstanceState != null) {
            return;
        }

        final Intent intent = getIntent();
        Uri uri = intent.getData();

        // Without a data uri there is nothing to extract, so the activity closes without starting
        // a task.
        if (uri == null) {
            finish();
            return;
        }
        UncompressTask uncompressTask = new UncompressTask(UncompressActivity.this, uri);
        uncompressTask.setUncompressTaskListener(mUncompressTaskListener);
        // Registered in the inherited running-task map under the key "UncompressTask" before it
        // starts.
        mRunningAsyncTaskHashMap.put("UncompressTask", uncompressTask);
        AsyncTaskHighPriority.executeParallel(uncompressTask);
    }

    /**
     * The uri comes through the constructor rather than the execute parameters; only the
     * application context is held, so the task can outlive the activity.
     */
    private static class UncompressTask extends BaseAsyncTask<DocumentInfo, Void, Boolean> {

        public ContentResolver mContentResolver;
        public DocumentInfo mDocumentInfo;
        public Uri mUri;

        public UncompressTaskListener mUncompressTaskListener;
        @SuppressLint("StaticFieldLeak")
        public Context mAppContext;

        public UncompressTask(Context context, Uri uri) {
            this.mContentResolver = context.getApplicationContext().getContentResolver();
            this.mUri = uri;
            this.mAppContext = context.getApplicationContext();
        }

        @Override
        public void onPreExecute() {
            if (mUncompressTaskListener != null) {
                mUncompressTaskListener.onUncompressPreExecute();
            }
        }

        @Override
        public Boolean doInBackground(DocumentInfo... documents) {

            Uri uri = mUri;
            DocumentInfo documentInfo = null;
            try {

                // Uris from the app's own external storage provider are read directly as a
                // DocumentInfo; other uris need a filesystem path first.
                if ("es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents".equals(uri.getAuthority())) {
                    documentInfo = DocumentInfo.fromUri(mContentResolver, uri);
                } else {
                    String path = MediaStoreHelper.getPath(mAppContext, uri);
                    if (!TextUtils.isEmpty(path)) {
                        documentInfo = DocumentInfo.fromFile(mAppContext, mContentResolver, new File(path));
                    } else {
                        // An empty path leaves documentInfo null, so the task returns false below.
                        gDebug.e("Failed to get path from uri: " + uri);
                    }
                }

            } catch (FileNotFoundException e) {
                // A FileNotFoundException from either lookup also leaves documentInfo null and
                // ends in a false result.
                e.printStackTrace();
            }

            mDocumentInfo = documentInfo;

            if(mDocumentInfo == null) {
                return false;
            }

            // The result is whatever uncompressDocument returns for the resolved document's uri.
            return DebugUtils.uncompressDocument(mContentResolver, mDocumentInfo.derivedUri);
        }

        @Override
        public void onPostExecute(Boolean result) {
            // With no listener attached, the result is dropped and neither the dialog nor the
            // activity is touched.
            if (mUncompressTaskListener != null) {
                mUncompressTaskListener.onUncompressPostExecute(result);
            }
        }

        public void setUncompressTaskListener(UncompressTaskListener uncompressTaskListener) {
            mUncompressTaskListener = uncompressTaskListener;
        }

        @Override
        public void changeActivity(ThinkActivity activity) {
            super.changeActivity(activity);
            // The cast requires the new activity to be an UncompressActivity; rebinding makes the
            // dialog dismissal, toast and finish act on the live instance.
            mUncompressTaskListener = ((UncompressActivity) activity).mUncompressTaskListener;
        }

        interface UncompressTaskListener {
            void onUncompressPreExecute();
            void onUncompressPostExecute(boolean result);
        }
    }
}
