/*
 * Covers rename, move to the recycle bin and the details dialog, each reached from the bottom bar,
 * plus the same actions through a row's own popup menu. The rename helper selects a row, runs the
 * bar action that opens RenameFragment, replaces the prefilled name and confirms. The tests then
 * wait for the change on disk, or for the refusal text on screen. popup opens a row's menu and
 * idles the main looper, so the returned menu is the one just shown.
 */
package dev.seltadex.apps.anexplorer;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welvelix.common.util.NavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.fragment.RenameFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static dev.seltadex.apps.anexplorer.OpsTesting.action;
import static dev.seltadex.apps.anexplorer.OpsTesting.latestDialog;
import static dev.seltadex.apps.anexplorer.OpsTesting.ok;
import static dev.seltadex.apps.anexplorer.OpsTesting.select;
import static dev.seltadex.apps.anexplorer.OpsTesting.sorted;
import static dev.seltadex.apps.anexplorer.OpsTesting.tap;
import static dev.seltadex.apps.anexplorer.OpsTesting.waitForText;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.position;
import static dev.seltadex.apps.anexplorer.ScreenTesting.row;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpsRenameMoveDetailsTest {

    /**
     * Works only with a single selected row, since it checks that the name field is prefilled with
     * that row's name.
     */
    private static void rename(DocumentsActivity activity, ImageAndVideoFragment fragment, String from, String to) {
        select(fragment, from);
        action(fragment, 5);
        final RenameFragment dialog = (RenameFragment) activity.getSupportFragmentManager().findFragmentByTag("RenameFragment");
        assertEquals(from, dialog.mNameEditText.getText().toString());
        dialog.mNameEditText.setText(to);
        // The rename dialog is the latest AlertDialog shown, so OK is pressed through it, not
        // through the fragment.
        ok(latestDialog());
    }

    @Test
    public void renameMoveToTheBinAndDetails() throws Exception {
        final File dir = new File(storage(), "Ren");
        for (String name : new String[]{"a.txt", "b.txt", "c.txt", "d.txt"}) {
            makeFile(dir, name);
        }
        makeFile(new File(dir, "sub"), "inner.txt");
        final DocumentsActivity activity = launch().get();
        open(waitForDirectory(activity, "primary"), "Ren");
        final ImageAndVideoFragment fragment = waitForDirectory(activity, "Ren");

        rename(activity, fragment, "a.txt", "z.txt");
        waitFor("the renamed row", () -> new File(dir, "z.txt").exists());
        assertEquals("[b.txt, c.txt, d.txt, sub, z.txt]", sorted(dir));
        // A name taken in the folder is refused.
        rename(activity, fragment, "b.txt", "z.txt");
        // The refusal appears as on-screen text rather than a toast, and the listing is unchanged:
        // b.txt is still there and z.txt is not overwritten.
        waitForText(activity, "Failed to rename");
        assertEquals("[b.txt, c.txt, d.txt, sub, z.txt]", sorted(dir));

        select(fragment, "c.txt", "d.txt");
        // This action needs no dialog; its result is the "Moved" toast and a new batch folder in
        // the bin.
        action(fragment, 3);
        waitFor("the move into the bin", () -> "Moved".equals(ShadowToast.getTextOfLatestToast()));
        // After c.txt and d.txt leave, three rows remain: b.txt, sub and z.txt.
        waitFor("the reload", () -> fragment.mAdapter.getItemCount() == 3);
        final File[] batches = new File(NavUtils.getRecycleBinPath(activity)).listFiles();
        assertEquals(1, batches.length);
        // As in delete, the batch keeps the folder's absolute path followed by "ez_recycle".
        assertEquals("[c.txt, d.txt]", sorted(new File(batches[0], dir.getAbsolutePath() + "/ez_recycle")));

        select(fragment, "sub");
        tap(fragment, "Info");
        final AlertDialog details = latestDialog();
        assertEquals("sub", ((TextView) details.findViewById(R.id.tv_detail_name)).getText().toString());
        assertEquals(new File(dir, "sub").getAbsolutePath(), ((TextView) details.findViewById(R.id.tv_detail_path)).getText().toString());
        assertEquals("vnd.android.document/directory", ((TextView) details.findViewById(R.id.tv_detail_type)).getText().toString());
        // The folder's size is computed later and counts its contents: inner.txt holds its own
        // nine-byte name, giving "9 B".
        waitFor("the folder's size", () -> "9 B".equals(((TextView) details.findViewById(R.id.tv_detail_size)).getText().toString()));
        assertTrue(((TextView) details.findViewById(R.id.tv_detail_modified)).getText().length() > 0);
    }

    private static Menu popup(ImageAndVideoFragment fragment, String name) {
        row(fragment.mRecyclerView, position(fragment, name)).findViewById(R.id.button_popup).performClick();
        // The click only posts work to the main looper; without idling, the latest popup would be
        // stale or missing.
        shadowOf(getMainLooper()).idle();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    @Test
    public void aRowsMenuRunsTheActionsOnThatRow() throws Exception {
        final File dir = new File(storage(), "Pop");
        makeFile(dir, "a.txt");
        makeFile(new File(dir, "sub"), "inner.txt");
        final DocumentsActivity activity = launch().get();
        open(waitForDirectory(activity, "primary"), "Pop");
        final ImageAndVideoFragment fragment = waitForDirectory(activity, "Pop");

        Menu menu = popup(fragment, "a.txt");
        // For a plain file the row menu offers rename and compress, but neither uncompress nor
        // bookmark.
        assertTrue(menu.findItem(R.id.menu_rename).isVisible() && menu.findItem(R.id.menu_compress).isVisible());
        assertFalse(menu.findItem(R.id.menu_uncompress).isVisible() || menu.findItem(R.id.menu_bookmark).isVisible());
        menu.performIdentifierAction(R.id.menu_rename, 0);
        // The rename dialog is shown through the looper, so it must be idled before the fragment
        // can be found by tag.
        shadowOf(getMainLooper()).idle();
        ((RenameFragment) activity.getSupportFragmentManager().findFragmentByTag("RenameFragment")).mNameEditText.setText("b.txt");
        ok(latestDialog());
        waitFor("the renamed row", () -> new File(dir, "b.txt").exists());

        menu = popup(fragment, "sub");
        // A folder's row menu offers bookmark, which a file's does not.
        assertTrue(menu.findItem(R.id.menu_bookmark).isVisible());
    }
}
