package dev.seltadex.apps.anexplorer.ui;

import android.app.Dialog;
import android.os.Bundle;

import com.welvelix.common.ui.dialog.ThinkDialogFragment;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import java.util.ArrayList;

/**
 * Placeholder for the copy-to / move-to dialog, which is FileOperationDialogFragment under
 * another name: the file-operations issue (11) points ImageAndVideoFragment at that dialog and
 * removes this class. Until then it closes as soon as it is shown.
 */
public class FileOperationForImageVideoDialogFragment extends ThinkDialogFragment {

    public static FileOperationForImageVideoDialogFragment newInstance(int mode, int fileType, ArrayList<DocumentInfo> docs) {
        final FileOperationForImageVideoDialogFragment fragment = new FileOperationForImageVideoDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("file_type", fileType);
        args.putParcelableArrayList("docs", docs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return returnEmptyDialogAndDismiss();
    }
}
