/*
 * Copies each source into the target folder in turn, choosing for each between rejecting a copy
 * into itself, a copy through the card's folder grant and a plain file copy. A failure only adds
 * that source to failedDocumentInfos and the loop goes on, so the result lists just what failed
 * and is empty when everything copied.
 */
package dev.seltadex.apps.anexplorer.common;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.misc.EZFileUtils;
import dev.seltadex.apps.anexplorer.misc.SAFManager;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies documents into a folder; a name already taken there gets a free one ("a(0).txt").
 */
public class CopyToTask extends FileOperationTask {

    public CopyToTask(Context context, List<DocumentInfo> documentInfos, DocumentInfo targetDocumentInfo) {
        super(context, documentInfos, targetDocumentInfo);
    }

    @Override
    public DoFileOperationResult doFileOperation(List<DocumentInfo> sourceDocumentInfos, DocumentInfo targetDocumentInfo) {
        DoFileOperationResult result = new DoFileOperationResult();
        result.failedDocumentInfos = new ArrayList<>();
        File targetDir = new File(targetDocumentInfo.path);
        for (DocumentInfo source : sourceDocumentInfos) {
            File sourceFile = new File(source.path);
            // A folder can't be copied into itself or one of its subfolders
            if (EZFileUtils.contains(sourceFile, targetDir)) {
                result.failedDocumentInfos.add(source);
                continue;
            }
            SAFManager safManager = DocumentsApplication.getSAFManager(mAppContext);
            // Checked for each source, although the target stays the same.
            if (safManager.needsTree(targetDocumentInfo.documentId, targetDir)) {
                // A card the app can't write directly: through its folder grant (moveDocument copies
                // files and folders and leaves the source)
                DocumentFile target = safManager.getDocumentFile(targetDocumentInfo.derivedUri, targetDir);
                // A null DocumentFile for the target counts as a failure just like a false from
                // moveDocument.
                if (target == null || !EZFileUtils.moveDocument(mAppContext, DocumentFile.fromFile(sourceFile), target)) {
                    result.failedDocumentInfos.add(source);
                }
                continue;
            }
            // The copy keeps the source's name unless it is taken in the target folder.
            File targetFile = EZFileUtils.getNewNameIfExists(new File(targetDir, sourceFile.getName()));
            List<String> failedFiles = new ArrayList<>();
            FEUtil.copyFile(sourceFile, targetFile, null, failedFiles);
            // copyFile reports failed paths through failedFiles; one failed entry fails the whole
            // source, even if part of it was copied.
            if (!failedFiles.isEmpty()) {
                gDebug.e("Failed to copy " + failedFiles);
                result.failedDocumentInfos.add(source);
            } else {
                // Only a fully copied target is added to the media store.
                EZFileUtils.updateMediaStore(mAppContext, targetFile.getAbsolutePath());
            }
        }
        return result;
    }
}
