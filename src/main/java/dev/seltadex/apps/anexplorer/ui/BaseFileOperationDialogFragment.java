/*
 * Turns a numeric action code into everything a copy or move dialog needs: 1 means copy and 2
 * means move. For either code it returns the title, the progress text, the success and failure
 * toasts, and the task object that carries out the operation. This lets one dialog subclass drive
 * both operations through the same calls. Every lookup throws IllegalArgumentException for any
 * other code. It also asks the application's SAF manager whether writing to a path first needs an
 * SD card permission request.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;

import com.welvelix.common.ui.dialog.ThinkDialogFragment;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.common.CopyToTask;
import dev.seltadex.apps.anexplorer.common.FileOperationTask;
import dev.seltadex.apps.anexplorer.common.MoveToTask;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.List;

public class BaseFileOperationDialogFragment extends ThinkDialogFragment {

    // action 1 is copy, action 2 is move
    public String getFailedToast(int action, Context context) {
        switch (action) {
            case 1:
                return context.getString(R.string.copy_failed);
            case 2:
                return context.getString(R.string.move_failed);
        }
        throw new IllegalArgumentException("Unknown action: " + action);
    }

    /**
     * Returns a CopyToTask for 1 or a MoveToTask for 2, each given the same source list,
     * destination and context; no other code yields a task.
     */
    public FileOperationTask getFileOperationTask(int action, List<DocumentInfo> srcList,
                                                  DocumentInfo destination, Context context) {
        switch (action) {
            case 1:
                return new CopyToTask(context, srcList, destination);
            case 2:
                return new MoveToTask(context, srcList, destination);
        }
        throw new IllegalArgumentException("Unknown action: " + action);
    }

    public String getProgressMessage(int action, Context context) {
        switch (action) {
            case 1:
                return context.getString(R.string.copying);
            case 2:
                return context.getString(R.string.moving);
        }
        throw new IllegalArgumentException("Unknown action: " + action);
    }

    public String getSucceedToast(int action, Context context) {
        switch (action) {
            case 1:
                return context.getString(R.string.copy_succeed);
            case 2:
                return context.getString(R.string.move_succeed);
        }
        throw new IllegalArgumentException("Unknown action: " + action);
    }

    public String getTitle(int action, Context context) {
        switch (action) {
            case 1:
                return context.getString(R.string.copy_to);
            case 2:
                return context.getString(R.string.move_to);
        }
        throw new IllegalArgumentException("Unknown action: " + action);
    }

    /**
     * Unlike the other methods it takes no Context argument and uses the fragment's own
     * getContext() to reach the SAF manager, so the answer depends on the path and that manager
     * alone.
     */
    public boolean shouldRequestSDCardPermission(String path) {
        return DocumentsApplication.getSAFManager(getContext()).needToRequestWritePermission(path);
    }
}
