/*
 * Shared helpers for tests that need a second, write-protected volume. card() creates the folder
 * under Robolectric's temp directory, and the shadow reports that folder's app directory as a
 * second external files dir so the app finds it as a root. lock toggles the immutable attribute by
 * running chattr as a child process. treeUri builds the platform storage provider's tree URI for
 * the card's top folder, the same form a folder picker returns. The dialog helpers take an already
 * open copy/move dialog back to its list of roots and into a chosen root, waiting until each
 * listing is ready.
 */
package dev.seltadex.apps.anexplorer;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.IOException;

import dev.seltadex.apps.anexplorer.ui.FileOperationDialogFragment;

import static dev.seltadex.apps.anexplorer.ScreenTesting.row;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * An SD card the app can't write directly: its folder is named like a volume id, the app finds it
 * through getExternalFilesDirs (shadowed, Robolectric gives the primary folder only) and
 * `chattr +i` makes it read-only for the app (tests run as root, so permissions don't).
 */
final class CardTesting {
    static final String VOLUME = "1A2B-3C4D";
    /**
     * Card documents are addressed as this id, a colon and the path inside the card, as the tests
     * build them.
     */
    static final String ROOT_ID = "secondary" + VOLUME;

    private CardTesting() {
    }

    static File card() {
        // createIfNotExists returns the same folder on every call within a run, so lock and the
        // shadow always act on one directory.
        return RuntimeEnvironment.getTempDirectory().createIfNotExists(VOLUME).toFile();
    }

    static Uri treeUri() {
        // The document id is the volume name plus a colon with an empty path, which addresses the
        // card's top folder.
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", VOLUME + ":");
    }

    /** Sets (or lifts) the immutable attribute on every file and folder of the card. */
    static void lock(boolean on) {
        try {
            // -R applies the attribute to everything below the card; a non-zero exit status fails
            // the test instead of leaving the card in an unknown state.
            assertEquals(0, new ProcessBuilder("chattr", "-R", on ? "+i" : "-i", card().getPath()).inheritIO().start().waitFor());
        } catch (IOException | InterruptedException e) {
            // Rethrowing as an unchecked error lets @After methods and provider overrides call
            // lock without declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** In the open copy/move dialog: up to the roots, then into the card's root folder. */
    static FileOperationDialogFragment openCardInDialog(DocumentsActivity activity) {
        // Row 1 of the roots list is the card; CardWritesTest passes row 0 for "primary".
        return openRootInDialog(activity, 1, ROOT_ID);
    }

    /** In the open copy/move dialog: up to the roots, then into the root folder at this row. */
    static FileOperationDialogFragment openRootInDialog(DocumentsActivity activity, int position, String rootId) {
        final FileOperationDialogFragment dialog = (FileOperationDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FileOperationDialogFragment");
        // Waits until the dialog accepts clicks and has loaded at least one entry, so the back
        // click isn't lost while the first listing is still loading.
        waitFor("the dialog's listing", () -> dialog.mIsClickable && dialog.mDocumentsAdapter.mCursorCount > 0);
        // Back takes the dialog up to the list of roots from whatever folder it opened in.
        dialog.mBackImageView.performClick();
        row(dialog.mRecyclerView, position).performClick();
        // Returns only once the current document is the root itself, so callers can press OK or
        // create a folder there straight away.
        waitFor("the root's listing", () -> dialog.mIsClickable && rootId.equals(dialog.mCurrentDocumentInfo.documentId));
        return dialog;
    }

    /** The card's app folder after the primary one, as a device lists a mounted card. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowCardContext extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            final Context context = RuntimeEnvironment.getApplication();
            final File appDir = new File(card(), "Android/data/" + context.getPackageName() + "/files");
            // Created on every call so the returned folder exists; when it already does, mkdirs
            // returns false and that result is ignored.
            appDir.mkdirs();
            return new File[]{super.getExternalFilesDirs(type)[0], appDir};
        }
    }
}
