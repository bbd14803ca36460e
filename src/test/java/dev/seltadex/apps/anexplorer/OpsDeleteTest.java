/*
 * Covers the delete dialog in an ordinary folder and in the recycle bin. In a folder, the dialog's
 * checkbox starts checked and sends the selection to the bin; clearing it turns the action into a
 * plain delete. Inside the bin, delete is always permanent and the box is hidden. The toolbar's
 * empty-bin entry clears every batch. Each case confirms through the positive button, waits for
 * the listing to reload and then checks the bin's folders on disk.
 */
package dev.seltadex.apps.anexplorer;

import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welvelix.common.util.NavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static dev.seltadex.apps.anexplorer.OpsTesting.latestDialog;
import static dev.seltadex.apps.anexplorer.OpsTesting.ok;
import static dev.seltadex.apps.anexplorer.OpsTesting.select;
import static dev.seltadex.apps.anexplorer.OpsTesting.sorted;
import static dev.seltadex.apps.anexplorer.OpsTesting.tap;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpsDeleteTest {

    /**
     * Reads a TextView of the dialog by id. A missing id gives a null, so the cast call throws
     * instead of returning an empty string.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void deleteMovesTheSelectionToTheBinOrDeletesItWhenTheBoxIsCleared() throws Exception {
        final File dir = new File(storage(), "Del");
        for (String name : new String[]{"a.txt", "b.txt", "c.txt", "d.txt"}) {
            makeFile(dir, name);
        }
        final DocumentsActivity activity = launch().get();
        open(waitForDirectory(activity, "primary"), "Del");
        ImageAndVideoFragment fragment = waitForDirectory(activity, "Del");

        select(fragment, "a.txt", "b.txt");
        tap(fragment, "Delete");
        AlertDialog dialog = latestDialog();
        assertEquals("Move 2 item(s) to the recycle bin?", text(dialog, R.id.tv_delete_title));
        final CheckBox box = dialog.findViewById(R.id.cb_recycle_bin);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(box.isChecked());
        // The size is filled in later, hence the wait. makeFile writes each file's own name as its
        // content, so two five-byte files make "10 B".
        waitFor("the count and size", () -> text(latestDialog(), R.id.tv_delete_details).equals("2 file(s), 10 B"));
        ok(dialog);
        waitFor("the reload", () -> fragment.mAdapter.getItemCount() == 2);
        assertFalse(new File(dir, "a.txt").exists());
        // One confirmed delete makes one batch folder in the bin.
        final File[] batches = new File(NavUtils.getRecycleBinPath(activity)).listFiles();
        assertEquals(1, batches.length);
        // Inside a batch, items sit under the deleted folder's absolute path plus "ez_recycle",
        // which keeps their original location.
        final File binned = new File(batches[0], dir.getAbsolutePath() + "/ez_recycle");
        assertEquals(2, binned.list().length);

        // Cleared, the box turns the question into a plain delete.
        select(fragment, "c.txt", "d.txt");
        tap(fragment, "Delete");
        dialog = latestDialog();
        // Clicking the checked box clears it. The title must switch from the bin wording to the
        // plain delete question before OK.
        dialog.findViewById(R.id.cb_recycle_bin).performClick();
        assertEquals("Delete 2 item(s)?", text(dialog, R.id.tv_delete_title));
        ok(dialog);
        waitFor("the reload", () -> fragment.mAdapter.getItemCount() == 0);
        assertEquals(0, dir.list().length);
        // Still a single batch holding the same two items: the plain delete put nothing in the
        // bin.
        assertEquals(1, new File(NavUtils.getRecycleBinPath(activity)).list().length);
        assertEquals(2, binned.list().length);
    }

    @Test
    public void inTheBinDeleteIsForGoodAndTheMenuEmptiesTheBin() throws Exception {
        final File bin = new File(NavUtils.getRecycleBinPath(RuntimeEnvironment.getApplication()));
        // This file sits nested in a batch-like folder "100", so the bin holds both a batch and
        // loose files.
        makeFile(new File(bin, "100/storage/ez_recycle"), "old.txt");
        makeFile(bin, "x.txt");
        makeFile(bin, "y.txt");
        makeFile(bin, "z.txt");
        final DocumentsActivity activity = launch().get();
        waitForDirectory(activity, "primary");
        // Outside the bin the empty-bin entry is hidden; it only becomes visible after the bin
        // root is opened.
        assertFalse(activity.mToolbar.getMenu().findItem(R.id.menu_empty_recycle_bin).isVisible());
        activity.onRootPicked(DocumentsApplication.getRootsCache(activity).getRecycleBinRoot());
        final ImageAndVideoFragment fragment = waitForDirectory(activity, "recycle_bin");

        select(fragment, "x.txt", "y.txt");
        tap(fragment, "Delete");
        AlertDialog dialog = latestDialog();
        assertEquals("Delete 2 item(s)?", text(dialog, R.id.tv_delete_title));
        assertEquals("Items in the recycle bin are deleted for good.", text(dialog, R.id.tv_delete_note));
        // In the bin there is no choice to make, so the checkbox is gone and a note says deletion
        // is final.
        assertEquals(View.GONE, dialog.findViewById(R.id.cb_recycle_bin).getVisibility());
        ok(dialog);
        waitFor("the reload", () -> fragment.mAdapter.getItemCount() == 2);
        // x.txt and y.txt were deleted for good, leaving the batch folder 100 and z.txt.
        assertEquals("[100, z.txt]", sorted(bin));

        final MenuItem empty = activity.mToolbar.getMenu().findItem(R.id.menu_empty_recycle_bin);
        assertTrue(empty.isVisible());
        activity.mToolbar.getMenu().performIdentifierAction(R.id.menu_empty_recycle_bin, 0);
        dialog = latestDialog();
        assertEquals("Delete everything in the recycle bin for good?", text(dialog, R.id.tv_delete_title));
        // What is left: old.txt (7 bytes) plus z.txt (5 bytes) makes "2 file(s), 12 B", counted
        // through the nested batch.
        waitFor("the count and size", () -> text(latestDialog(), R.id.tv_delete_details).equals("2 file(s), 12 B"));
        ok(dialog);
        waitFor("the empty bin", () -> fragment.mAdapter.getItemCount() == 0);
        // Emptying removes the nested batch folder as well as loose files, leaving the bin
        // directory empty.
        assertEquals(0, bin.list().length);
    }
}
