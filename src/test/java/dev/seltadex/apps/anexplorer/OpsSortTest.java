/*
 * Drives the sort dialog from the toolbar and checks both the folder's new order and the order
 * saved for that folder. names reads each adapter row's display name in its shown order. openSort
 * opens the dialog and returns it by its tag. The test sorts by name, then by size, leaves the
 * folder and comes back, then checks that the storage root keeps its own order.
 */
package dev.seltadex.apps.anexplorer;

import android.database.Cursor;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.provider.RecentsProvider;
import dev.seltadex.apps.anexplorer.ui.SortByDialogFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static android.os.Looper.getMainLooper;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpsSortTest {

    /**
     * Turns each adapter cursor row into a DocumentInfo and keeps its display name, so the list
     * follows the adapter's current order.
     */
    private static List<String> names(ImageAndVideoFragment fragment) {
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < fragment.mAdapter.getItemCount(); i++) {
            names.add(DocumentInfo.fromDirectoryCursor(fragment.mAdapter.getItem(i)).displayName);
        }
        return names;
    }

    /**
     * Fails unless the sort entry is visible. The looper is idled so the dialog fragment exists
     * before the tag lookup.
     */
    private static SortByDialogFragment openSort(DocumentsActivity activity) {
        assertTrue(activity.mToolbar.getMenu().findItem(R.id.menu_sort).isVisible());
        activity.mToolbar.getMenu().performIdentifierAction(R.id.menu_sort, 0);
        shadowOf(getMainLooper()).idle();
        return (SortByDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SortByDialogFragment");
    }

    @Test
    public void theSortDialogReordersTheFolderAndSavesItsOrder() throws Exception {
        final File dir = new File(storage(), "Srt");
        dir.mkdirs();
        // File i gets (i + 1) * 10 bytes: b.txt 10, a.txt 20, c.txt 30. The "../" names put z.txt
        // (40) and m.txt (50) in the storage root instead.
        final String[] names = {"b.txt", "a.txt", "c.txt", "../z.txt", "../m.txt"};
        for (int i = 0; i < names.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, names[i]))) {
                out.write(new byte[(i + 1) * 10]);
            }
        }
        final DocumentsActivity activity = launch().get();
        open(waitForDirectory(activity, "primary"), "Srt");
        final ImageAndVideoFragment fragment = waitForDirectory(activity, "Srt");

        SortByDialogFragment dialog = openSort(activity);
        dialog.getView().findViewById(R.id.iv_sort_name_down).performClick();
        waitFor("names down", () -> names(fragment).toString().equals("[c.txt, b.txt, a.txt]"));
        // Choosing an order dismisses the dialog by itself.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SortByDialogFragment"));
        // The order the activity derived for the folder must equal the one stored under this root
        // and document in RecentsProvider.
        assertEquals(2, activity.mState.derivedSortOrder);
        try (Cursor state = activity.getContentResolver().query(RecentsProvider.buildState(fragment.mRoot.authority,
                fragment.mRoot.rootId, fragment.mDoc.documentId), null, null, null, null)) {
            assertTrue(state.moveToFirst());
            assertEquals(2, state.getInt(state.getColumnIndex(RecentsProvider.COLUMN_SORT_ORDER)));
        }

        // The dialog opens on the folder's order; size up puts the smallest first.
        dialog = openSort(activity);
        // The current choice is marked by a background on its icon. Name-down has one, size-up
        // none.
        assertNotNull(((ImageView) dialog.getView().findViewById(R.id.iv_sort_name_down)).getBackground());
        assertNull(((ImageView) dialog.getView().findViewById(R.id.iv_sort_size_up)).getBackground());
        dialog.getView().findViewById(R.id.iv_sort_size_up).performClick();
        // Size up by byte count: b.txt (10), a.txt (20), c.txt (30).
        waitFor("sizes up", () -> names(fragment).toString().equals("[b.txt, a.txt, c.txt]"));

        // Coming back to the folder, its saved order holds.
        activity.onBackPressed();
        open(waitForDirectory(activity, "primary"), "Srt");
        final ImageAndVideoFragment again = waitForDirectory(activity, "Srt");
        assertEquals("[b.txt, a.txt, c.txt]", names(again).toString());
        // A fresh fragment on the same folder reads the saved order back, so the list and the
        // derived order match the size-up choice.
        assertEquals(7, activity.mState.derivedSortOrder);

        // The storage has no saved order: it lists in the order its dialog marks, folders first.
        activity.onBackPressed();
        // Folders come first, then the root's two files by size up: z.txt (40) before m.txt (50),
        // whatever their names.
        assertEquals("[.ez_recycle_bin, AppBackup, Srt, z.txt, m.txt]", names(waitForDirectory(activity, "primary")).toString());
        assertNotNull(((ImageView) openSort(activity).getView().findViewById(R.id.iv_sort_size_up)).getBackground());
    }
}
