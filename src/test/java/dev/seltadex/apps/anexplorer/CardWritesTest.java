/*
 * Exercises every write path onto the locked card. It copies and moves into the card from a
 * primary folder, creates a folder from the copy dialog, and then renames, moves off and deletes
 * while browsing the card root itself. A provider registered under the platform storage authority
 * lifts the lock only around its own writes. Any write that succeeds must therefore have gone
 * through that provider and the persisted tree grant, not through direct file access. Each step
 * waits for a toast, a file on disk or the adapter's count before the next begins.
 */
package dev.seltadex.apps.anexplorer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import dev.seltadex.apps.anexplorer.fragment.CommonCreateDirectoryFragment;
import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.fragment.RenameFragment;
import dev.seltadex.apps.anexplorer.fragment.RootsFragment;
import dev.seltadex.apps.anexplorer.ui.FileOperationDialogFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;
import es.fileexplorer.standin.ExternalStorageDocumentsProvider;

import static dev.seltadex.apps.anexplorer.CardTesting.ROOT_ID;
import static dev.seltadex.apps.anexplorer.CardTesting.card;
import static dev.seltadex.apps.anexplorer.CardTesting.lock;
import static dev.seltadex.apps.anexplorer.CardTesting.openCardInDialog;
import static dev.seltadex.apps.anexplorer.CardTesting.openRootInDialog;
import static dev.seltadex.apps.anexplorer.CardTesting.treeUri;
import static dev.seltadex.apps.anexplorer.OpsTesting.action;
import static dev.seltadex.apps.anexplorer.OpsTesting.latestDialog;
import static dev.seltadex.apps.anexplorer.OpsTesting.ok;
import static dev.seltadex.apps.anexplorer.OpsTesting.select;
import static dev.seltadex.apps.anexplorer.OpsTesting.sorted;
import static dev.seltadex.apps.anexplorer.OpsTesting.tap;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.pickRoot;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Writes onto a card the app can't write directly, through the folder grant it keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardTesting.ShadowCardContext.class)
public class CardWritesTest {

    /** The system's provider may write the card the app can't: the lock is lifted around its writes. */
    public static class SystemCardProvider extends ExternalStorageDocumentsProvider {
        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
            // Relocking in finally means a failed create still leaves the card locked for the next
            // write.
            lock(false);
            try {
                return super.createDocument(parentDocumentId, mimeType, displayName);
            } finally {
                lock(true);
            }
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            // Reads don't need the card writable, so they skip toggling the lock.
            if (!mode.contains("w")) {
                return super.openDocument(documentId, mode, signal);
            }
            lock(false);
            // The lock stays off for as long as the caller holds the descriptor, because writing
            // happens through it after this method returns; close puts the lock back.
            return new ParcelFileDescriptor(super.openDocument(documentId, mode, signal)) {
                @Override
                public void close() throws IOException {
                    // super.close comes first so the data is written before the attribute is set
                    // again.
                    super.close();
                    lock(true);
                }
            };
        }

        @Override
        public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
            lock(false);
            try {
                return super.renameDocument(documentId, displayName);
            } finally {
                lock(true);
            }
        }

        @Override
        public void deleteDocument(String documentId) throws FileNotFoundException {
            lock(false);
            try {
                super.deleteDocument(documentId);
            } finally {
                lock(true);
            }
        }
    }

    @After
    public void unlock() {
        lock(false);
    }

    /**
     * Selects the names, runs the given action, picks the card as the target and confirms. It then
     * blocks until the latest toast equals done, the text the caller expects that action to show.
     */
    private static void toCard(DocumentsActivity activity, ImageAndVideoFragment fragment, int action, String done, String... names) {
        select(fragment, names);
        action(fragment, action);
        openCardInDialog(activity).getView().findViewById(R.id.tv_ok).performClick();
        waitFor(done, () -> done.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void copyMoveNewFolderRenameAndDeleteGoThroughTheGrant() throws Exception {
        final File source = new File(storage(), "Src");
        for (String name : new String[]{"a.txt", "b.txt", "c.txt", "d.txt"}) {
            makeFile(source, name);
        }
        lock(true);
        // Registers the provider under the platform storage authority, guarded by MANAGE_DOCUMENTS
        // for reading and writing, so the app's access to the card comes from the tree grant taken
        // below.
        final ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(SystemCardProvider.class).create(info);
        // The grant is taken up front, so no picker is needed during any of the writes that
        // follow.
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(treeUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        final DocumentsActivity activity = launch().get();
        open(waitForDirectory(activity, "primary"), "Src");
        final ImageAndVideoFragment fragment = waitForDirectory(activity, "Src");

        toCard(activity, fragment, 14, "Copied", "a.txt", "b.txt");
        toCard(activity, fragment, 15, "Moved", "c.txt", "d.txt");
        // "Android" is the app folder the shadow creates; a and b were copied and stay in the
        // source, while the moved c and d are gone from it.
        assertEquals("[Android, a.txt, b.txt, c.txt, d.txt]", sorted(card()));
        assertEquals("[a.txt, b.txt]", sorted(source));
        // The moved file keeps its content, which is its own name as makeFile wrote it.
        assertEquals("d.txt", new String(Files.readAllBytes(new File(card(), "d.txt").toPath())));

        select(fragment, "a.txt");
        action(fragment, 14);
        final FileOperationDialogFragment dialog = openCardInDialog(activity);
        dialog.mCreateFolderImageView.performClick();
        // Idles the main looper so the create-folder fragment and its dialog exist before they are
        // looked up by tag.
        shadowOf(getMainLooper()).idle();
        final AlertDialog name = (AlertDialog) ((CommonCreateDirectoryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CommonCreateDirectoryFragment")).getDialog();
        ((EditText) name.findViewById(R.id.et_folder_name)).setText("New");
        ok(name);
        // After creating the folder the dialog steps into it, so its current display name is the
        // proof of success.
        waitFor("the new folder", () -> dialog.mIsClickable && "New".equals(dialog.mCurrentDocumentInfo.displayName));
        assertEquals(true, new File(card(), "New").isDirectory());
        // Cancel closes the dialog, so a.txt isn't copied a second time.
        dialog.getView().findViewById(R.id.tv_cancel).performClick();

        // The card's own listing asks for no grant and offers the writes.
        pickRoot((RootsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_roots), "Storage", "SD card");
        final ImageAndVideoFragment onCard = waitForDirectory(activity, ROOT_ID);
        // Browsing the card root must not set the app's SAF-request flag, since the persisted
        // grant already covers it.
        assertFalse(activity.getSAFPermissionRequested());
        select(onCard, "a.txt");
        action(onCard, 5);
        ((RenameFragment) activity.getSupportFragmentManager().findFragmentByTag("RenameFragment")).mNameEditText.setText("z.txt");
        ok(latestDialog());
        // The rename is checked on disk, and the wait allows for it finishing after the OK click
        // returns.
        waitFor("the rename", () -> new File(card(), "z.txt").exists());
        select(onCard, "c.txt");
        action(onCard, 15);
        // Row 0 of the dialog's roots is primary storage, so c.txt moves from the card to the top
        // of primary.
        openRootInDialog(activity, 0, "primary").getView().findViewById(R.id.tv_ok).performClick();
        waitFor("the move off the card", () -> !new File(card(), "c.txt").exists());
        // The file moved off the card keeps its content.
        assertEquals("c.txt", new String(Files.readAllBytes(new File(storage(), "c.txt").toPath())));
        select(onCard, "b.txt");
        tap(onCard, "Delete");
        final AlertDialog delete = latestDialog();
        // Toggles the recycle-bin checkbox before confirming the delete.
        delete.findViewById(R.id.cb_recycle_bin).performClick();
        ok(delete);
        // The listing follows the provider's change, after the system's provider has locked the card again
        waitFor("the delete", () -> onCard.mAdapter.getItemCount() == 4);
        assertEquals("[Android, New, d.txt, z.txt]", sorted(card()));
    }
}
