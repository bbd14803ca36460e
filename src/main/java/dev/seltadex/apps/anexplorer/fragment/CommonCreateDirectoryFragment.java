/*
 * Shows a dialog with one name field. On OK it creates a folder with the directory MIME type under
 * the parent document it was passed, then posts the resulting CreateDirectoryEvent on the default
 * EventBus. The provider call runs inside the button's click handler, before the post.
 */
package dev.seltadex.apps.anexplorer.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.welvelix.common.ui.dialog.ThinkDialogFragment;

import dev.seltadex.apps.anexplorer.event.CreateDirectoryEvent;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks a folder name and creates the folder under the "current_document" argument through its
 * provider; the outcome goes out as a CreateDirectoryEvent.
 */
public class CommonCreateDirectoryFragment extends ThinkDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DocumentInfo parent = getArguments().getParcelable("current_document");
        final EditText nameEditText = new EditText(requireContext());
        // With an id, the typed text is saved and restored with the view state.
        nameEditText.setId(R.id.et_folder_name);
        nameEditText.setSingleLine();
        // Taken now, so the click handler needs no context later.
        final ContentResolver resolver = requireContext().getContentResolver();
        return new Builder(requireContext())
                .setTitle(R.string.create_folder)
                .setContentView(nameEditText)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        EventBus.getDefault().post(createDirectory(resolver, parent, nameEditText.getText().toString().trim())))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private static CreateDirectoryEvent createDirectory(ContentResolver resolver, DocumentInfo parent, String name) {
        // A name that is empty after trimming fails without asking the provider.
        if (TextUtils.isEmpty(name)) {
            return new CreateDirectoryEvent(false, null);
        }
        try {
            Uri uri = DocumentsContract.createDocument(resolver, parent.derivedUri, DocumentsContract.Document.MIME_TYPE_DIR, name);
            // A null Uri counts as failure, and so does any exception, which is printed and not
            // rethrown.
            if (uri != null) {
                return new CreateDirectoryEvent(true, DocumentInfo.fromUri(resolver, uri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CreateDirectoryEvent(false, null);
    }
}
