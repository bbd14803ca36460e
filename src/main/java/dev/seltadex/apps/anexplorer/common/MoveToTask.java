/*
 * Runs as a FileOperationTask whose doFileOperation handles each source in turn and returns the
 * ones that failed; one failure never stops the rest. Each source takes one of two paths. If
 * either side needs a folder grant, it goes through SAFManager's document files. Otherwise it is a
 * direct file move followed by a MediaStore update. Self-nesting is rejected before either path.
 */
package dev.seltadex.apps.anexplorer.common;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.welvelix.common.util.FileUtils;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.misc.EZFileUtils;
import dev.seltadex.apps.anexplorer.misc.SAFManager;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves documents into a folder (rename, else copy and delete); a name already taken there gets a
 * free one ("a(0).txt").
 */
public class MoveToTask extends FileOperationTask {

    public MoveToTask(Context context, List<DocumentInfo> documentInfos, DocumentInfo targetDocumentInfo) {
        super(context, documentInfos, targetDocumentInfo);
    }

    @Override
    public DoFileOperationResult doFileOperation(List<DocumentInfo> sourceDocumentInfos, DocumentInfo targetDocumentInfo) {
        DoFileOperationResult result = new DoFileOperationResult();
        // Starts empty, so a run in which every move succeeds returns an empty list rather than
        // null.
        result.failedDocumentInfos = new ArrayList<>();
        File targetDir = new File(targetDocumentInfo.path);
        for (DocumentInfo source : sourceDocumentInfos) {
            File sourceFile = new File(source.path);
            // A folder can't be moved into itself or one of its subfolders
            if (EZFileUtils.contains(sourceFile, targetDir)) {
                result.failedDocumentInfos.add(source);
                continue;
            }
            SAFManager safManager = DocumentsApplication.getSAFManager(mAppContext);
            if (safManager.needsTree(targetDocumentInfo.documentId, targetDir) || safManager.needsTree(source.documentId, sourceFile)) {
                // A card the app can't write directly, as target or source: through its folder
                // grant, the copy made by moveDocument, then the source deleted
                DocumentFile target = safManager.getDocumentFile(targetDocumentInfo.derivedUri, targetDir);
                DocumentFile sourceDocument = safManager.getDocumentFile(source.derivedUri, sourceFile);
                // The conditions run left to right and stop at the first failure, so the source is
                // deleted only after moveDocument reports success and is kept otherwise.
                if (target == null || sourceDocument == null || !EZFileUtils.moveDocument(mAppContext, sourceDocument, target)
                        || !sourceDocument.delete()) {
                    result.failedDocumentInfos.add(source);
                }
                continue;
            }
            // A free name is picked before moving, so a clash in the target gets a new name
            // instead of replacing that file.
            File targetFile = EZFileUtils.getNewNameIfExists(new File(targetDir, sourceFile.getName()));
            try {
                FileUtils.moveFile(sourceFile, targetFile, true);
                // Runs only after the move returned without throwing, so the media index learns
                // the new path only for files that moved.
                EZFileUtils.updateMediaStore(mAppContext, sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
            } catch (IOException e) {
                gDebug.e("Failed to move " + sourceFile, e);
                result.failedDocumentInfos.add(source);
            }
        }
        return result;
    }
}
