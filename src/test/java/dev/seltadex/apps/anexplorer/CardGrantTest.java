/*
 * Walks the card-permission flow from the copy/move dialog while the card is locked against the
 * app. Choosing the card as target must start the folder-grant request, and the dialog must stay
 * added across the activity's pause and resume while the picker is in front. A cancelled picker
 * result leaves the card's documents needing write permission. An OK result carrying the card's
 * tree URI must clear that need and leave exactly one persisted read-and-write grant on that tree.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.misc.SAFManager;
import dev.seltadex.apps.anexplorer.ui.FileOperationDialogFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static dev.seltadex.apps.anexplorer.CardTesting.ROOT_ID;
import static dev.seltadex.apps.anexplorer.CardTesting.lock;
import static dev.seltadex.apps.anexplorer.CardTesting.openCardInDialog;
import static dev.seltadex.apps.anexplorer.CardTesting.treeUri;
import static dev.seltadex.apps.anexplorer.OpsTesting.action;
import static dev.seltadex.apps.anexplorer.OpsTesting.select;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardTesting.ShadowCardContext.class)
public class CardGrantTest {

    @After
    public void unlock() {
        // Runs even when the test fails; otherwise the card stays immutable for later tests and
        // for temp-folder cleanup.
        lock(false);
    }

    @Test
    public void theFolderGrantThePickerReturnsIsKept() throws Exception {
        makeFile(storage(), "a.txt");
        // The file is made on primary storage first; only the card is locked.
        lock(true);
        final ActivityController<DocumentsActivity> controller = launch();
        final DocumentsActivity activity = controller.get();
        final ImageAndVideoFragment fragment = waitForDirectory(activity, "primary");
        select(fragment, "a.txt");
        action(fragment, 14);
        // The action has to open the copy/move dialog, because openCardInDialog looks that dialog
        // up by its tag.
        final FileOperationDialogFragment dialog = openCardInDialog(activity);
        // Create folder asks for the card's folder too; the dialog outlives that screen's pause.
        dialog.mCreateFolderImageView.performClick();
        // Taking this request off the shadow's queue is what lets the later
        // getNextStartedActivityForResult return the request started by the OK button rather than
        // this one.
        assertEquals(SAFManager.ADD_STORAGE_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Simulates the screen losing the foreground to the picker; if the dialog were dropped
        // here, the OK click below would reach a detached view.
        controller.pause().resume();
        assertTrue(dialog.isAdded());
        dialog.getView().findViewById(R.id.tv_ok).performClick();

        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SAFManager.ADD_STORAGE_REQUEST_CODE, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        final SAFManager saf = DocumentsApplication.getSAFManager(activity);
        // Both results are delivered against the same request intent, so they reach the handler
        // for the same request code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancel grants nothing: a document on the card, addressed as root id, colon, path,
        // still needs write permission.
        assertTrue(saf.needToRequestWritePermission(ROOT_ID + ":a.txt"));

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(treeUri()));
        assertFalse(saf.needToRequestWritePermission(ROOT_ID + ":a.txt"));
        // Exactly one entry shows that the grant was persisted once and not duplicated by the
        // earlier request.
        final List<UriPermission> kept = activity.getContentResolver().getPersistedUriPermissions();
        assertEquals(1, kept.size());
        assertEquals(treeUri(), kept.get(0).getUri());
        assertTrue(kept.get(0).isReadPermission() && kept.get(0).isWritePermission());
    }
}
