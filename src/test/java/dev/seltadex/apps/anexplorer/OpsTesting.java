/*
 * Helpers shared by the file-operation tests; each one acts as a user would and then waits or
 * idles until the screen has reacted. select checks rows, tap and action run bottom-bar actions,
 * chooseAndConfirm walks the copy/move dialog, and latestDialog and ok handle the confirmation
 * dialogs. sorted and waitForText give the on-disk and on-screen results for assertions. Helpers
 * that open UI idle the main looper first, so the next lookup finds what was just shown.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.ui.FileOperationDialogFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static dev.seltadex.apps.anexplorer.ScreenTesting.position;
import static dev.seltadex.apps.anexplorer.ScreenTesting.row;
import static dev.seltadex.apps.anexplorer.ScreenTesting.scrollAway;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the file-operation tests: selecting rows, the bottom bar's actions, the dialogs
 * they open and the messages they leave.
 */
final class OpsTesting {

    private OpsTesting() {
    }

    /** Checks the rows with these names through their icons, as a user starts a selection. */
    static void select(ImageAndVideoFragment fragment, String... names) {
        for (String name : names) {
            // Clicking the icon, not the row, is what checks it; names that are not rows fail
            // inside position.
            row(fragment.mRecyclerView, position(fragment, name)).findViewById(android.R.id.icon).performClick();
        }
    }

    /** Taps the bar's button with this label; it must be there and enabled. */
    static void tap(ImageAndVideoFragment fragment, String label) {
        for (int i = 0; i < fragment.mBottomBar.mBarButtonsContainer.getChildCount(); i++) {
            final View button = fragment.mBottomBar.mBarButtonsContainer.getChildAt(i);
            if (label.equals(((TextView) button.findViewById(R.id.tv_menu_name)).getText().toString())) {
                // A button without click listeners counts as disabled, so a present but disabled
                // action fails instead of silently doing nothing.
                if (!button.hasOnClickListeners()) {
                    fail(label + " is off");
                }
                button.performClick();
                // Idling lets the posted dialog or fragment appear before the caller looks for it.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("No button " + label);
    }

    /** Runs a bar action by its id, as its button (or the bar's menu) does. */
    static void action(ImageAndVideoFragment fragment, int id) {
        // This skips the buttons and calls the bar's listener directly, so it also reaches ids
        // that have no visible button.
        fragment.mBottomBar.mOnMenuClickListener.onMenuClick(id);
        shadowOf(getMainLooper()).idle();
    }

    /** In the copy/move dialog: waits for the primary storage's folders, enters one and confirms. */
    static void chooseAndConfirm(DocumentsActivity activity, String title, String folder) {
        waitFor("the dialog's listing", () -> {
            final FileOperationDialogFragment dialog = (FileOperationDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("FileOperationDialogFragment");
            // The dialog is ready only once it exists, has loaded at least one row and accepts
            // clicks; any earlier click could be ignored.
            return dialog != null && dialog.mDocumentsAdapter != null && dialog.mDocumentsAdapter.mCursorCount > 0 && dialog.mIsClickable;
        });
        final FileOperationDialogFragment dialog = (FileOperationDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FileOperationDialogFragment");
        assertEquals(title, ((TextView) dialog.getView().findViewById(R.id.tv_title)).getText().toString());
        for (int i = 0; i < dialog.mDocumentsAdapter.getItemCount(); i++) {
            // Rows are matched on their title text, so the first folder shown with that name is
            // entered.
            if (folder.equals(((TextView) row(dialog.mRecyclerView, i).findViewById(android.R.id.title)).getText().toString())) {
                row(dialog.mRecyclerView, i).performClick();
                // As a user scrolls the list while the folder loads.
                scrollAway(dialog.mRecyclerView, i);
                // Waiting on both the clickable flag and the current folder's name makes sure OK
                // confirms the folder that was picked, not the one shown while loading.
                waitFor("the folder's listing", () -> dialog.mIsClickable && folder.equals(dialog.mCurrentDocumentInfo.displayName));
                dialog.getView().findViewById(R.id.tv_ok).performClick();
                return;
            }
        }
        fail("No folder " + folder);
    }

    static AlertDialog latestDialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // fail throws, so the cast below only runs for a showing AlertDialog; a Dialog that is not
        // an AlertDialog is refused too.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            fail("No dialog showing: " + dialog);
        }
        return (AlertDialog) dialog;
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The names in this folder, sorted. */
    static String sorted(File dir) {
        final String[] names = dir.list();
        // Plain string order, with uppercase before lowercase and '(' before '.'; a missing folder
        // gives a null list and throws here.
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    static boolean showsText(View view, String text) {
        // Depth-first search through the view tree, matching a TextView's whole text exactly, not
        // a substring.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for a snackbar (or any view of the screen) to show this text. */
    static void waitForText(DocumentsActivity activity, String text) {
        waitFor("\"" + text + "\"", () -> showsText(activity.getWindow().getDecorView(), text));
    }
}
