/*
 * Takes content shared with ACTION_SEND or ACTION_SEND_MULTIPLE, collects its stream uris and
 * shows a directory chooser; once a directory is picked, a background CopyTask copies every uri
 * into it, and the activity shows a toast and finishes. CopyTask works in two passes. First it
 * turns each uri into a DocumentInfo, either directly for the app's own external storage authority
 * or through a MediaStore file path, and copies those as documents. Then it streams uris that
 * could not be resolved into the target directory, using their mime type and name. The task
 * reaches the activity only through CopyTaskListener, which changeActivity rebinds when the
 * activity is recreated.
 */
package dev.seltadex.apps.anexplorer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.documentfile.provider.DocumentFile;
import android.text.TextUtils;
import android.widget.Toast;

import com.welvelix.common.util.DebugUtils;
import androidx.fragment.app.Fragment;

import com.welvelix.common.AsyncTaskHighPriority;
import com.welvelix.common.BaseAsyncTask;
import com.welvelix.common.ThLog;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.dialog.ProgressDialogFragment;
import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.MimeTypeUtils;

import dev.seltadex.apps.anexplorer.common.ActionBarActivity;
import dev.seltadex.apps.anexplorer.common.MediaStoreHelper;
import dev.seltadex.apps.anexplorer.misc.EZFileUtils;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.ui.ChooseDirectoryFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that receives shared content and copies it
 * into a directory chosen by the user.
 */
public class SaveToEZActivity extends ActionBarActivity implements ChooseDirectoryFragment.ChooseDirectoryListener{
    public static ThLog gDebug = ThLog.fromClass(SaveToEZActivity.class);

    /**
     * The task started by the latest directory choice, kept so that a later choice can cancel it
     * and detach its listener first.
     */
    public CopyTask mCopyTask;
    /**
     * Uris taken from the intent; onCopyPostExecute also compares the failure count against this
     * list's size.
     */
    public List<Uri> mShareUris;

    /**
     * Held in a final field so that CopyTask.changeActivity can pick up the recreated activity's
     * own listener instance.
     */
    public final CopyTask.CopyTaskListener mCopyTaskListener = new CopyTask.CopyTaskListener(){

        @Override
        public void onCopyPreExecute() {
            // Looking the dialog up by its tag first means an existing progress dialog is kept
            // rather than a second one being stacked on top.
            if (getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment") == null) {
                new ProgressDialogFragment.Builder(SaveToEZActivity.this).setMessage(getString(R.string.copying)).setCancelable(false).create("").showSafely(SaveToEZActivity.this, "ProgressDialogFragment");
            }
        }

        @Override
        public void onCopyPostExecute(int failedCount) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
            if (fragment != null) {
                ((ProgressDialogFragment) fragment).dismissSafely(SaveToEZActivity.this);
            }

            // Only zero failures gives the success toast; a fully failed and a partly failed copy
            // show the same long toast. For example, with 3 uris and 1 failure, 1 < 3 takes the
            // partial branch.
            if (failedCount == 0) {
                Toast.makeText(SaveToEZActivity.this, R.string.save_sucessfully, Toast.LENGTH_SHORT).show();
            } else if (failedCount == mShareUris.size()) {
                Toast.makeText(SaveToEZActivity.this, R.string.save_unsucessfully, Toast.LENGTH_LONG).show();
            } else if (failedCount < mShareUris.size()) {
                Toast.makeText(SaveToEZActivity.this, R.string.save_unsucessfully, Toast.LENGTH_LONG).show();
            }

            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Suppress the transition animation.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        String action = intent.getAction();
        mShareUris = new ArrayList<>();
        // A single share carries one uri in EXTRA_STREAM; without it there is nothing to save.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                finish();
                return;
            }
            mShareUris.add(uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Replaces the empty list; getParcelableArrayListExtra returns null when the extra is
            // absent.
            mShareUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }

        // Any action other than the two send actions leaves the list empty, so the activity closes
        // without showing the chooser.
        if (DebugUtils.isCollectionEmpty(mShareUris)) {
            finish();
            return;
        }

        // Display a dialog letting the user choose a directory. A recreated activity keeps the one
        // it restored, and a running copy reports to it through changeActivity.
        if (savedInstanceState == null) {
            ChooseDirectoryFragment.newInstance().showSafely(this, "ChooseDirectoryFragment");
        }
    }

    @Override
    public void onCancelClick() {
        // Cancelling the chooser closes the activity without copying anything.
        finish();
    }

    @Override
    public void onChooseDirectory(DocumentInfo targetDocumentInfo) {

        // An earlier task is cancelled and its listener cleared, so that its late callbacks cannot
        // dismiss the dialog, show a toast or finish the activity for the new copy.
        if(mCopyTask != null) {
            mCopyTask.cancel(true);
            mCopyTask.setCopyTaskListener(null);
        }

        // A null directory from the chooser is reported as a failed save.
        if (targetDocumentInfo == null) {
            Toast.makeText(this, R.string.save_unsucessfully, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mCopyTask = new CopyTask(this, mShareUris, targetDocumentInfo);
        mCopyTask.setCopyTaskListener(mCopyTaskListener);
        // Registered in the inherited running-task map under the key "CopyTask" before it starts.
        mRunningAsyncTaskHashMap.put("CopyTask", mCopyTask);
        AsyncTaskHighPriority.executeParallel(mCopyTask);
    }

    @Override
    public void onCreateDialogFailed() {
        // The chooser could not be shown, so the save is reported as failed and the activity
        // closes.
        Toast.makeText(this, R.string.save_unsucessfully, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Holds only the application context, not the activity, so it can keep running across activity
     * recreation; the SuppressLint on the field covers this.
     */
    private static class CopyTask extends BaseAsyncTask<Void, Void, Integer> {

        public List<Uri> mShareUris;
        @SuppressLint("StaticFieldLeak")
        public Context mAppContext;
        public DocumentInfo mTargetDocumentInfo;
        public ContentResolver mContentResolver;
        /**
         * Counts failures from both passes. A uri that could not be resolved is counted only if
         * the streaming pass also fails for it, so each uri is counted at most once.
         */
        public int mFailedSavedCount = 0;

        public CopyTaskListener mCopyTaskListener;

        /**
         * Uris for which no DocumentInfo could be built; they are the input of the second,
         * streaming pass.
         */
        public List<Uri> mFailedToDocumentInfoUris = new ArrayList<>();

        public CopyTask(Context context, List<Uri> shareUris, DocumentInfo targetDocumentInfo) {
            this.mShareUris = shareUris;
            this.mAppContext = context.getApplicationContext();
            this.mContentResolver = mAppContext.getContentResolver();
            this.mTargetDocumentInfo = targetDocumentInfo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (mCopyTaskListener != null) {
                mCopyTaskListener.onCopyPreExecute();
            }
        }

        @Override
        public Integer doInBackground(Void... params) {

            List<Uri> shareUris = mShareUris;
            List<DocumentInfo> documentInfos = new ArrayList<>();

            ContentResolver contentResolver = mContentResolver;
            // Create a DocumentInfo for each shared uri first.
            for (Uri uri : shareUris) {

                // Uris from the app's own external storage provider become a DocumentInfo
                // directly; a FileNotFoundException sends the uri to the streaming pass instead.
                if ("es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents".equals(uri.getAuthority())) {
                    try {
                        DocumentInfo documentInfo = DocumentInfo.fromUri(contentResolver, uri);
                        documentInfos.add(documentInfo);

                        // Skips the path lookup below, which is needed only for uris from other
                        // providers.
                        continue;
                    } catch (FileNotFoundException e) {
                        mFailedToDocumentInfoUris.add(uri);
                        gDebug.e("Failed to get DocumentInfo from uri: " + uri, e);
                        continue;
                    }
                }

                // Other uris are resolved to a filesystem path. An empty path, a null DocumentInfo
                // or a FileNotFoundException each defers the uri to the streaming pass.
                String path = MediaStoreHelper.getPath(mAppContext, uri);

                if (!TextUtils.isEmpty(path)) {
                    try {
                        DocumentInfo documentInfo = DocumentInfo.fromFile(mAppContext, contentResolver, new File(path));
                        if (documentInfo != null) {
                            documentInfos.add(documentInfo);
                        } else {
                            mFailedToDocumentInfoUris.add(uri);
                        }

                    } catch (FileNotFoundException e) {
                        mFailedToDocumentInfoUris.add(uri);
                        gDebug.e("Failed to get DocumentInfo from path: " + path);
                    }
                } else {
                    mFailedToDocumentInfoUris.add(uri);
                    gDebug.e("Failed to get path from uri: " + uri);
                }
            }

            if (!DebugUtils.isCollectionEmpty(documentInfos)) {
                for (DocumentInfo documentInfo : documentInfos) {

                    if (documentInfo == null) {
                        gDebug.e("documentInfo is null, it should not be null.");
                        continue;
                    }

                    try {
                        // A failed document copy is counted here and is not retried by the
                        // streaming pass.
                        DebugUtils.copyDocument(contentResolver, documentInfo.derivedUri, mTargetDocumentInfo.derivedUri);
                    } catch (Exception e) {
                        mFailedSavedCount++;
                        gDebug.e("Failed to copy documentInfo, documentId: " + documentInfo.documentId + ", authority: " + documentInfo.authority + ", uri: " + documentInfo.derivedUri);
                    }
                }
            }

            // Uris without a DocumentInfo are copied by streaming their content.
            if (!DebugUtils.isCollectionEmpty(mFailedToDocumentInfoUris)) {
                for (Uri uri : mFailedToDocumentInfoUris) {

                    // The mime type is needed for both the fallback extension and the copy itself,
                    // so a uri without one counts as failed.
                    String mimeType = MimeTypeUtils.getMimeType(mAppContext, uri);
                    if (TextUtils.isEmpty(mimeType)) {
                        mFailedSavedCount++;

                        continue;
                    }

                    // Get file name from a uri
                    String fileName = EZFileUtils.getNameByUri(mAppContext, uri);

                    if (TextUtils.isEmpty(fileName)) {
                        String uriStr = uri.toString();
                        // Fall back to the last segment of the uri.
                        fileName = uriStr.substring(uriStr.lastIndexOf(File.separatorChar) + 1);

                        // Append an extension derived from the mime type
                        fileName = fileName + FileUtils.getExtensionFromMimeType(mimeType);
                    }
                    fileName = EZFileUtils.getNameFromFilename(fileName);

                    // Resolve the target directory.
                    DocumentFile targetDir;
                    // Without a stored path the directory is looked up by its derived uri alone;
                    // otherwise the path's File is passed along with it.
                    if (TextUtils.isEmpty(mTargetDocumentInfo.path)) {
                        targetDir = DocumentsApplication.getSAFManager(mAppContext).getDocumentFile(mTargetDocumentInfo.derivedUri);
                    } else {
                        targetDir = DocumentsApplication.getSAFManager(mAppContext).getDocumentFile(mTargetDocumentInfo.derivedUri, new File(mTargetDocumentInfo.path));
                    }

                    // A directory that cannot be resolved counts this uri as failed.
                    if(targetDir == null){
                        mFailedSavedCount++;
                        continue;
                    }

                    try {
                        // openInputStream throws FileNotFoundException for a uri it cannot open,
                        // and that is counted as a failure below.
                        InputStream inputStream = contentResolver.openInputStream(uri);
                        boolean result = EZFileUtils.copy(mAppContext, inputStream, mimeType, fileName, targetDir);

                        if (!result) {
                            mFailedSavedCount++;
                        }
                    } catch (FileNotFoundException e) {
                        mFailedSavedCount++;
                    }
                }
            }

            // The total failure count; the listener compares it with the number of shared uris to
            // pick the toast.
            return mFailedSavedCount;
        }

        @Override
        public void onPostExecute(Integer failedCount) {
            super.onPostExecute(failedCount);

            // The listener is null once a newer directory choice has detached this task.
            if (mCopyTaskListener != null) {
                mCopyTaskListener.onCopyPostExecute(failedCount);
            }
        }

        public void setCopyTaskListener(CopyTaskListener copyTaskListener) {
            mCopyTaskListener = copyTaskListener;
        }

        @Override
        public void changeActivity(ThinkActivity activity) {
            super.changeActivity(activity);
            // The cast requires the new activity to be a SaveToEZActivity; after rebinding, the
            // dialog and toast calls act on the live instance.
            mCopyTaskListener = ((SaveToEZActivity) activity).mCopyTaskListener;
        }

        /**
         * The pre-execute callback runs before the background work and the post-execute callback
         * after it, both through the task's own onPreExecute and onPostExecute.
         */
        interface CopyTaskListener {

            void onCopyPreExecute();

            /**
             * 保存文件后的回调
             *
             * @param failedCount 失败的数量
             */
            void onCopyPostExecute(int failedCount);
        }
    }
}
