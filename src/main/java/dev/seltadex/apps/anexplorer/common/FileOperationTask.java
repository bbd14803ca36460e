/*
 * Runs a subclass-defined file operation on an AsyncTask, moving a list of documents into one
 * target directory. onPreExecute tells the listener it started; doInBackground rewrites the target
 * and each source into the external-storage provider's form, drops entries that need no work and
 * expands foreign directories into their children; then it calls doFileOperation. onPostExecute
 * hands the merged result to the listener on the main thread. The listener is read in
 * onPreExecute, so it must be set before execute() to get the start callback.
 */
package dev.seltadex.apps.anexplorer.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welvelix.common.util.DebugUtils;

import com.welvelix.common.ThLog;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public abstract class FileOperationTask extends AsyncTask<Void, Void, FileOperationTask.FileOperationResult> {
    public static final ThLog gDebug = ThLog.fromClass(FileOperationTask.class);
    /**
     * Holds only the application context, so the task never keeps an Activity alive while it runs;
     * the lint suppression covers the static-field warning this field would otherwise raise.
     */
    @SuppressLint("StaticFieldLeak")
    public Context mAppContext;
    public List<DocumentInfo> mDocumentInfos;
    public DocumentInfo mTargetDocumentInfo;
    /**
     * Optional; when null, both callbacks are skipped and the result is dropped.
     */
    public FileOperationTaskListener mFileOperationTaskListener;

    /**
     * Throws IllegalArgumentException unless the target is a directory, so doInBackground can rely
     * on that.
     */
    public FileOperationTask(Context context, List<DocumentInfo> documentInfos, DocumentInfo targetDocumentInfo) {
        mAppContext = context.getApplicationContext();
        if (!targetDocumentInfo.isDirectory()) {
            throw new IllegalArgumentException("Target document is not a directory");
        }
        this.mDocumentInfos = documentInfos;
        mTargetDocumentInfo = targetDocumentInfo;
    }

    /**
     * Builds a new DocumentInfo rather than editing the argument: the document id is derived from
     * the file path, and the URI is rebuilt under the external-storage authority. Path and
     * authority are copied from the input unchanged. Any FileNotFoundException from the id lookup
     * propagates to the caller.
     */
    public final DocumentInfo getExternalProviderDocumentInfo(DocumentInfo documentInfo) throws FileNotFoundException {
        DocumentInfo externalProviderDocumentInfo = new DocumentInfo();
        externalProviderDocumentInfo.documentId = FEUtil.getDocIdForFile(mAppContext, new File(documentInfo.path));
        externalProviderDocumentInfo.derivedUri = DebugUtils.buildDocumentUri("es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents",
                externalProviderDocumentInfo.documentId);
        externalProviderDocumentInfo.path = documentInfo.path;
        externalProviderDocumentInfo.authority = documentInfo.authority;
        return externalProviderDocumentInfo;
    }

    @Override
    public void onPreExecute() {
        if(mFileOperationTaskListener != null) {
            mFileOperationTaskListener.onFileOperationTaskStart();
        }
    }

    @Override
    public FileOperationResult doInBackground(Void... voids) {
        FileOperationResult fileOperationResult = new FileOperationResult();
        fileOperationResult.failedDocumentInfos = new ArrayList<>();
        List<DocumentInfo> sourceDocumentInfos = new ArrayList<>();
        try {
            // The target is replaced in the field itself, so doFileOperation and later comparisons
            // see the external-storage form of the target.
            if (!"es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents".equals(mTargetDocumentInfo.authority)) {
                mTargetDocumentInfo = getExternalProviderDocumentInfo(mTargetDocumentInfo);
            }
            for (DocumentInfo entry : mDocumentInfos) {
                // An entry with no path is only logged; it is not added to the failed list, so it
                // does not turn succeed false.
                if (TextUtils.isEmpty(entry.path)) {
                    gDebug.e("Documentinfo path is null, uri: " + entry.derivedUri + ", authority: " + entry.authority
                            + ", documentId: " + entry.documentId);
                } else if (entry.path.equals(mTargetDocumentInfo.path)) {
                } else {
                    // Skips items that already sit directly in the target, e.g. moving
                    // /sdcard/a/x.txt into /sdcard/a.
                    if(new File(entry.path).getParentFile().getAbsolutePath().equals(mTargetDocumentInfo.path)) continue;
                    if ("es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents".equals(entry.authority)) {
                        sourceDocumentInfos.add(entry);
                    } else if (entry.isDirectory()) {
                        // A directory from another provider is not passed on itself; its children
                        // are. A null or empty child list marks the directory as failed.
                        List<DocumentInfo> childDocumentInfos = FEUtil.getChildDocumentInfos(mAppContext, entry);
                        if (DebugUtils.isCollectionEmpty(childDocumentInfos)) {
                            gDebug.e("Failed to get child documentInfos from doucumentInfo, uri: " + entry.derivedUri
                                    + ", documentId: " + entry.documentId);
                            fileOperationResult.failedDocumentInfos.add(entry);
                        } else {
                            for (DocumentInfo childDocumentInfo : childDocumentInfos) {
                                // Children are re-keyed in place with external-storage ids and
                                // URIs, matching the form that getExternalProviderDocumentInfo
                                // produces.
                                childDocumentInfo.documentId = FEUtil.getDocIdForFile(mAppContext, new File(childDocumentInfo.path));
                                childDocumentInfo.derivedUri = DebugUtils.buildDocumentUri("es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents",
                                        childDocumentInfo.documentId);
                            }
                            sourceDocumentInfos.addAll(childDocumentInfos);
                        }
                    } else {
                        sourceDocumentInfos.add(getExternalProviderDocumentInfo(entry));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            gDebug.e(e);
            FileOperationResult failedResult = new FileOperationResult();
            failedResult.succeed = false;
            return failedResult;
        }
        DoFileOperationResult doFileOperationResult = doFileOperation(sourceDocumentInfos, mTargetDocumentInfo);
        // Succeeds only if collection recorded no failures and the subclass reported none;
        // isCollectionEmpty treats the subclass list being absent as no failures. Example: one
        // empty child directory plus zero subclass failures gives succeed false with one failed
        // entry.
        fileOperationResult.succeed = fileOperationResult.failedDocumentInfos.isEmpty() && DebugUtils.isCollectionEmpty(doFileOperationResult.failedDocumentInfos);
        fileOperationResult.failedDocumentInfos.addAll(doFileOperationResult.failedDocumentInfos);
        return fileOperationResult;
    }

    /**
     * Runs on the background thread with the filtered sources and the rewritten target; it returns
     * the items it could not process.
     */
    public abstract DoFileOperationResult doFileOperation(List<DocumentInfo> sourceDocumentInfos, DocumentInfo targetDocumentInfo);

    @Override
    public void onPostExecute(FileOperationResult fileOperationResult) {
        if(mFileOperationTaskListener != null) {
            mFileOperationTaskListener.onFileOperationTaskDone(fileOperationResult);
        }
    }

    public interface FileOperationTaskListener {
        void onFileOperationTaskDone(FileOperationResult fileOperationResult);

        void onFileOperationTaskStart();
    }

    /**
     * Inner (non-static) classes, so instances can only be created through an enclosing task.
     */
    public class FileOperationResult {
        public boolean succeed;
        public List<DocumentInfo> failedDocumentInfos;
    }

    public class DoFileOperationResult {
        public List<DocumentInfo> failedDocumentInfos;
    }
}
