/*
 * Tests deleting from the image viewer. The delete helper opens the menu's confirmation dialog,
 * checks whether the recycle-bin box is offered, sets the box, and confirms or cancels. The first
 * test deletes the middle image to the bin, then the rest for good, checking the files, the pager
 * data and the title after each step, and finally deletes the binned copy from a viewer opened
 * inside the bin. The second repeats the bin deletion with a card shadow in place.
 */
package dev.seltadex.apps.anexplorer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import com.welvelix.common.util.NavUtils;

import dev.seltadex.apps.anexplorer.misc.EZFileUtils;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static android.os.Looper.getMainLooper;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ViewerTesting.inBin;
import static dev.seltadex.apps.anexplorer.ViewerTesting.png;
import static dev.seltadex.apps.anexplorer.ViewerTesting.tap;
import static dev.seltadex.apps.anexplorer.ViewerTesting.tapInBin;
import static dev.seltadex.apps.anexplorer.ViewerTesting.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerDeleteTest {

    /** Delete from the menu; the confirmation's box (moving to the bin) set as given, then OK or Cancel. */
    private static void delete(ImageBrowserActivity viewer, Boolean toBin, boolean ok) {
        shadowOf(viewer).clickMenuItem(R.id.menu_delete);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final CheckBox box = dialog.findViewById(R.id.cb_recycle_bin);
        // A null toBin means the box must be hidden; otherwise it must be visible.
        assertEquals(toBin != null, box.getVisibility() == View.VISIBLE);
        // performClick toggles the box, so it is clicked only when its state differs from the one
        // wanted.
        if (toBin != null && box.isChecked() != toBin) {
            box.performClick();
        }
        dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // One second of looper time lets the delete and the pager update finish before anything is
        // asserted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void deleteToTheBinOrForGoodRemovesThePageAndTheLastClosesTheViewer() throws Exception {
        final File dir = new File(storage(), "Del");
        final File a = png(dir, "a.png", 10, 3000_000L);
        final File b = png(dir, "b.png", 10, 2000_000L);
        final File c = png(dir, "c.png", 10, 1000_000L);
        final ImageBrowserActivity viewer = view(tap("Del", "b.png"));

        // Cancelling leaves the file and the title unchanged.
        delete(viewer, true, false);
        assertTrue(b.exists());
        assertEquals("2/3", viewer.mToolbar.getTitle().toString());

        // To the bin: b leaves its folder for the bin's copy of it, the page goes, c shows.
        delete(viewer, true, true);
        assertFalse(b.exists());
        final File binned = inBin(viewer, "b.png");
        assertTrue(binned.getPath().startsWith(NavUtils.getRecycleBinPath(viewer)));
        assertEquals(Arrays.asList(a.getPath(), c.getPath()), viewer.mImageGalleryPagerAdapter.getData());
        assertEquals("2/2", viewer.mToolbar.getTitle().toString());
        assertEquals(c.getPath(), viewer.mImageGalleryPagerAdapter.getItem(viewer.mImageShow.getCurrentItem()));

        // For good: c is gone, a stays.
        delete(viewer, false, true);
        assertFalse(c.exists());
        // inBin returns null for a file that was not moved to the bin.
        assertNull(inBin(viewer, "c.png"));
        assertEquals("1/1", viewer.mToolbar.getTitle().toString());
        assertFalse(viewer.isFinishing());

        // Deleting the only remaining image finishes the viewer.
        delete(viewer, false, true);
        assertFalse(a.exists());
        assertTrue(viewer.isFinishing());

        // In the bin an image can only go for good.
        final ImageBrowserActivity binViewer = view(tapInBin(binned));
        assertEquals("1/1", binViewer.mToolbar.getTitle().toString());
        delete(binViewer, null, true);
        assertFalse(binned.exists());
        assertTrue(binViewer.isFinishing());
    }

    @Test
    @Config(shadows = CardTesting.ShadowCardContext.class)
    public void anImageInTheBinGoesForGoodWithACardMounted() throws Exception {
        final File image = png(new File(storage(), "Bin"), "a.png", 10, 1000_000L);
        final ImageBrowserActivity viewer = view(tap("Bin", "a.png"));
        // The image is moved to the bin directly through EZFileUtils instead of through the
        // dialog, so only the deletion from the bin goes through the UI.
        EZFileUtils.moveFileToRecycleBin(viewer, DocumentInfo.fromFile(viewer, viewer.getContentResolver(), image), "1");
        final File binned = inBin(viewer, "a.png");
        final ImageBrowserActivity binViewer = view(tapInBin(binned));
        delete(binViewer, null, true);
        assertFalse(binned.exists());
        // After that deletion no copy of the file is left in the bin.
        assertNull(inBin(binViewer, "a.png"));
    }
}
