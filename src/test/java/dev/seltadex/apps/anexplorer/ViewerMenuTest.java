/*
 * Exercises the image viewer's options menu under Robolectric. Each test writes a PNG on emulated
 * storage and opens the viewer through the same intent the main screen starts for a tapped image.
 * It then clicks Edit, Set as wallpaper, Share and Info, and checks the intents, toasts and dialog
 * text that result. ViewerTesting builds the files and activities, and ScreenTesting supplies the
 * storage root and the reset of FileProvider roots. The second test also moves the image to the
 * recycle bin and reopens it from there, to check the reduced menu and the original path shown by
 * Info.
 */
package dev.seltadex.apps.anexplorer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.Menu;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import com.welvelix.common.util.AndroidUtils;

import dev.seltadex.apps.anexplorer.common.FEUtil;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerMenuTest {

    /**
     * Package name that Edit targets. The first test expects a store Uri built from it, then
     * installs a fake package of this name so that Edit takes its chooser path instead.
     */
    private static final String GALLERY = "gallery.quickpic.photos.album.photoeditor.fotos";

    /** FileProvider keeps the roots it found first, in the emulated folders of that test. */
    @Before
    @After
    public void clearFileProviderRoots() throws Exception {
        // Running on both sides means a test neither inherits roots from the one before nor leaves
        // its own behind for the next.
        ScreenTesting.clearFileProviderRoots();
    }

    /**
     * Asserts that the started intent is a chooser and returns the intent carried in EXTRA_INTENT,
     * so that callers can check the real action, package and data.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The message of the info dialog the menu opens. */
    private static String info(ImageBrowserActivity viewer) {
        shadowOf(viewer).clickMenuItem(R.id.menu_info);
        // Idling lets the dialog fragment commit before it is looked up by its tag.
        shadowOf(getMainLooper()).idle();
        final DialogFragment fragment = (DialogFragment) viewer.getSupportFragmentManager()
                .findFragmentByTag(ImageBrowserActivity.ImageInfoDialogFragment.TAG);
        final String message = shadowOf((AlertDialog) fragment.getDialog()).getMessage().toString();
        fragment.dismiss();
        // The second idle lets the dismissal finish, so a later call on the same viewer finds only
        // its own new fragment.
        shadowOf(getMainLooper()).idle();
        return message;
    }

    /**
     * Builds the text the way the dialog formats it: path, human-friendly size and a date with
     * year and time, with a blank line between sections. Path and file are separate arguments
     * because in the bin the path shown is the original one, while size and date come from the
     * binned copy.
     */
    private static String expectedInfo(ImageBrowserActivity viewer, String path, File file) {
        return "Path: " + path + "\n\nSize: " + FEUtil.getHumanFriendlyByteCount(file.length()) + "\n\nModified: "
                + DateUtils.formatDateTime(viewer, file.lastModified(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    @Test
    public void editSetAsWallpaperAndShareSendTheirIntents() throws Exception {
        // A PNG 10 pixels wide whose modification time is fixed at 1,000,000 ms, so the date text
        // is the same on every run.
        final File image = png(new File(storage(), "Send"), "a.png", 10, 1000_000L);
        final ImageBrowserActivity viewer = view(tap("Send", "a.png"));
        final ShadowActivity shadow = shadowOf(viewer);
        // The Uri that Edit, Set as wallpaper and Share should all carry, computed for the same
        // file.
        final Uri shared = AndroidUtils.getFileUri(viewer, image, true);

        // Without the gallery app, Edit goes to its store page and says why.
        shadow.clickMenuItem(R.id.menu_edit);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + GALLERY), intent.getData());
        assertEquals("Please install EZ Gallery first", ShadowToast.getTextOfLatestToast());
        final PackageInfo gallery = new PackageInfo();
        gallery.packageName = GALLERY;
        shadowOf(viewer.getPackageManager()).installPackage(gallery);
        shadow.clickMenuItem(R.id.menu_edit);
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        // With the package installed, Edit starts for a result with request code 2, while Set as
        // wallpaper below uses 1.
        assertEquals(2, forResult.requestCode);
        intent = chosen(forResult.intent);
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals(GALLERY, intent.getPackage());
        assertEquals(shared, intent.getData());
        assertEquals("image/*", intent.getType());

        shadow.clickMenuItem(R.id.menu_set_background);
        forResult = shadow.getNextStartedActivityForResult();
        assertEquals(1, forResult.requestCode);
        assertEquals(Intent.ACTION_ATTACH_DATA, forResult.intent.getAction());
        assertEquals(shared, forResult.intent.getData());
        // The wallpaper intent carries its MIME type as a "mimeType" extra rather than as the
        // intent type, and it must grant read permission on the content Uri.
        assertEquals("image/*", forResult.intent.getStringExtra("mimeType"));
        assertTrue((forResult.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadow.clickMenuItem(R.id.menu_share);
        intent = chosen(shadow.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(shared, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", intent.getType());

        // A picture known only by its document Uri is shared and set as wallpaper as that Uri.
        final Uri document = DocumentInfo.fromFile(viewer, viewer.getContentResolver(), image).derivedUri;
        // Keeps the first viewer's intent but swaps its data for the document Uri, so the viewer
        // has no folder to list and shows that one item, titled 1/1.
        final ImageBrowserActivity single = view(new Intent(viewer.getIntent()).setData(document));
        assertEquals(Collections.singletonList(document.toString()), single.mImagePaths);
        assertEquals("1/1", single.mToolbar.getTitle().toString());
        shadowOf(single).clickMenuItem(R.id.menu_share);
        assertEquals(document, chosen(shadowOf(single).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(single).clickMenuItem(R.id.menu_set_background);
        assertEquals(document, shadowOf(single).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void infoShowsPathSizeAndDateAndTheOriginalPathInTheBin() throws Exception {
        final File image = png(new File(storage(), "Info"), "a.png", 10, 1000_000L);
        final ImageBrowserActivity viewer = view(tap("Info", "a.png"));
        assertEquals(expectedInfo(viewer, image.getPath(), image), info(viewer));

        // In the bin: only Delete and Info, and Info names where the image came from.
        EZFileUtils.moveFileToRecycleBin(viewer, DocumentInfo.fromFile(viewer, viewer.getContentResolver(), image), "1");
        final File binned = inBin(viewer, "a.png");
        // Opened through the bin root, so the viewer shows the bin-only menu.
        final ImageBrowserActivity binViewer = view(tapInBin(binned));
        final Menu menu = shadowOf(binViewer).getOptionsMenu();
        assertFalse(menu.findItem(R.id.menu_edit).isVisible() || menu.findItem(R.id.menu_set_background).isVisible()
                || menu.findItem(R.id.menu_share).isVisible());
        assertTrue(menu.findItem(R.id.menu_delete).isVisible() && menu.findItem(R.id.menu_info).isVisible());
        // The original path is expected, but size and date are read from the binned copy.
        assertEquals(expectedInfo(binViewer, image.getPath(), binned), info(binViewer));
    }
}
