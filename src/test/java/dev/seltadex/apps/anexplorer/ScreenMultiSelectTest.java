/*
 * Tests multi-selection in a folder of small text files. Tapping a row's icon starts an action
 * mode titled "checked/total" and shows a bottom bar whose buttons enable according to the count.
 * The action mode's select interval and select all controls extend or clear the selection. The
 * checked rows and the action mode must survive recreating the activity. buttons, labels and
 * windowTop read the bar and the layout in the form the assertions compare.
 */
package dev.seltadex.apps.anexplorer;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.ui.BottomBar;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static android.os.Looper.getMainLooper;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.row;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenMultiSelectTest {

    /** The bar's buttons as "name" or "name (off)" for a disabled one. */
    private static List<String> buttons(BottomBar bar) {
        final List<String> buttons = new ArrayList<>();
        // A button without a click listener is reported as "(off)", which is how a disabled action
        // shows here.
        for (int i = 0; i < bar.mBarButtonsContainer.getChildCount(); i++) {
            final View button = bar.mBarButtonsContainer.getChildAt(i);
            buttons.add(((TextView) button.findViewById(R.id.tv_menu_name)).getText() + (button.hasOnClickListeners() ? "" : " (off)"));
        }
        return buttons;
    }

    private static void tapIcon(ImageAndVideoFragment fragment, int position) {
        // Clicking the icon, not the row, is what starts selection from the idle state.
        row(fragment.mRecyclerView, position).findViewById(android.R.id.icon).performClick();
    }

    private static int windowTop(DocumentsActivity activity) {
        // Idles the main looper first, so pending layout runs before the position is read.
        shadowOf(getMainLooper()).idle();
        final int[] location = new int[2];
        activity.findViewById(R.id.container_directory).getLocationInWindow(location);
        // Index 1 of getLocationInWindow is the y offset of the directory container.
        return location[1];
    }

    @Test
    public void tappingIconsSelectsAndTheBarOffersTheActions() throws Exception {
        // Five files make every title "n/5".
        for (int i = 0; i < 5; i++) {
            makeFile(new File(storage(), "Sel"), "f" + i + ".txt");
        }
        final DocumentsActivity activity = launch().get();
        ImageAndVideoFragment fragment = waitForDirectory(activity, "primary");
        open(fragment, "Sel");
        fragment = waitForDirectory(activity, "Sel");
        assertNull(fragment.mActionMode);
        // Recorded before any selection, for comparison once the action mode is shown.
        final int listTop = windowTop(activity);

        tapIcon(fragment, 0);
        // Title format is checked count, slash, total rows.
        assertEquals("1/5", fragment.mActionMode.getTitle().toString());
        // The selection bar takes the toolbar's place: the list is not pushed down.
        assertEquals(listTop, windowTop(activity));
        assertTrue(activity.getActionMode());
        assertEquals(View.VISIBLE, fragment.mBottomBar.getVisibility());
        assertEquals("[Info, Compress, Share, Delete, More]", buttons(fragment.mBottomBar).toString());
        // The More menu's entries come from mMenuButtonInfos, resolved to text by labels.
        assertEquals("[Move to, Copy to]", labels(activity, fragment.mBottomBar.mMenuButtonInfos));

        // Two checked: Info needs exactly one.
        tapIcon(fragment, 2);
        assertEquals("2/5", fragment.mActionMode.getTitle().toString());
        // With two checked, Info loses its listener while the others stay active.
        assertEquals("[Info (off), Compress, Share, Delete, More]", buttons(fragment.mBottomBar).toString());

        // Select interval fills the rows between the first and the last checked one.
        fragment.mActionMode.getMenu().findItem(R.id.menu_select_interval).getActionView().performClick();
        assertEquals("3/5", fragment.mActionMode.getTitle().toString());
        final List<String> names = new ArrayList<>();
        // The selected documents are compared, in order, with the adapter's first three items, so
        // the check holds whatever the sort order.
        for (DocumentInfo doc : fragment.mAdapter.getSelectedItemDocumentInfos()) {
            names.add(doc.displayName);
        }
        final List<String> firstThree = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            firstThree.add(DocumentInfo.fromDirectoryCursor(fragment.mAdapter.getItem(i)).displayName);
        }
        assertEquals(firstThree, names);

        // A row tapped during the selection toggles instead of opening.
        row(fragment.mRecyclerView, 4).performClick();
        assertEquals("4/5", fragment.mActionMode.getTitle().toString());

        final View selectAll = fragment.mActionMode.getMenu().findItem(R.id.menu_select_all).getActionView();
        selectAll.performClick();
        assertEquals("5/5", fragment.mActionMode.getTitle().toString());
        // Row 3 was never tapped; its select sign shows only because select all checked it.
        assertEquals(View.VISIBLE, row(fragment.mRecyclerView, 3).findViewById(R.id.sign_select).getVisibility());

        // With all checked, select all clears them and the selection ends.
        selectAll.performClick();
        assertEquals(0, fragment.mAdapter.getCheckedItemCount());
        assertNull(fragment.mMultiChoiceHelper.mChoiceActionMode);
        assertFalse(activity.getActionMode());
        assertEquals(View.GONE, fragment.mBottomBar.getVisibility());
        assertEquals(View.GONE, row(fragment.mRecyclerView, 3).findViewById(R.id.sign_select).getVisibility());
    }

    @Test
    public void aRecreatedScreenKeepsTheSelection() throws Exception {
        // Three files; rows 0 and 2 are checked before the recreate.
        for (int i = 0; i < 3; i++) {
            makeFile(new File(storage(), "Sel"), "f" + i + ".txt");
        }
        final ActivityController<DocumentsActivity> controller = launch();
        open(waitForDirectory(controller.get(), "primary"), "Sel");
        ImageAndVideoFragment fragment = waitForDirectory(controller.get(), "Sel");
        tapIcon(fragment, 0);
        tapIcon(fragment, 2);

        controller.recreate();
        fragment = waitForDirectory(controller.get(), "Sel");
        // After recreate the count, position 2's checked state and the action mode are all
        // restored, and the sign is drawn again.
        assertEquals(2, fragment.mAdapter.getCheckedItemCount());
        assertTrue(fragment.mAdapter.getCheckedItemPositions().get(2));
        assertTrue(controller.get().getActionMode());
        assertEquals(View.VISIBLE, row(fragment.mRecyclerView, 2).findViewById(R.id.sign_select).getVisibility());
    }

    /**
     * Resolves each button's nameResId through the activity and returns the list's toString form,
     * such as "[Move to, Copy to]".
     */
    private static String labels(DocumentsActivity activity, List<BottomBar.ButtonInfo> infos) {
        final List<String> labels = new ArrayList<>();
        for (BottomBar.ButtonInfo info : infos) {
            labels.add(activity.getString(info.nameResId));
        }
        return labels.toString();
    }
}
