/*
 * Drives the main file screen end to end under Robolectric, through the helpers in ScreenTesting:
 * each test puts files on the emulated storage, launches or builds DocumentsActivity, waits for a
 * listing, and then clicks rows or presses back. The first test walks into nested folders and back
 * out again, with a recreate in the middle, until the activity finishes. Others check that a view
 * intent opens a chosen root, where the fast scroller appears at the fifty-row boundary, and how a
 * file click resolves a viewer through the package manager.
 */
package dev.seltadex.apps.anexplorer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.welvelix.common.util.DebugUtils;

import java.io.File;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import static dev.seltadex.apps.anexplorer.OpsTesting.showsText;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.position;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenNavigationTest {

    @Test
    public void foldersOpenInsideAndBackGoesUpThenLeaves() throws Exception {
        // mkdirs builds both A and A/B, and deep.txt is the only entry in B, which is why the
        // listing of B counts exactly one item below.
        makeFile(new File(storage(), "A/B"), "deep.txt");
        ActivityController<DocumentsActivity> controller = launch();
        DocumentsActivity activity = controller.get();

        // The storage root is matched by its document id "primary" because its shown title is
        // "Internal storage", as asserted further down.
        open(waitForDirectory(activity, "primary"), "A");
        open(waitForDirectory(activity, "A"), "B");
        assertEquals(1, waitForDirectory(activity, "B").mAdapter.getItemCount());
        assertEquals("B", activity.mToolbar.getTitle().toString());

        // Back leaves B and the listing returns to A, so the fragment is waited on again before
        // the toolbar is read.
        activity.onBackPressed();
        waitForDirectory(activity, "A");
        assertEquals("A", activity.mToolbar.getTitle().toString());

        // A recreated screen keeps the folder and the way back.
        controller.recreate();
        // After recreate the controller holds a new activity instance, so the old reference must
        // be replaced or it would point at the destroyed screen.
        activity = controller.get();
        waitForDirectory(activity, "A");
        activity.onBackPressed();
        waitForDirectory(activity, "primary");
        assertEquals("Internal storage", activity.mToolbar.getTitle().toString());
        // At the root, back has only left the folder A, so the activity must still be alive here;
        // the next back is the one that finishes it.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aViewIntentOpensTheRootOfItsDirectory() throws Exception {
        // The intent names DocumentsActivity directly and is built without launch(), so no splash
        // activity is queued that would need draining.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentsActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(DebugUtils.buildDocumentUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY, RootInfo.ROOT_ID_APP_BACKUP),
                "vnd.android.document/directory");
        final DocumentsActivity activity = Robolectric.buildActivity(DocumentsActivity.class, intent).setup().get();
        // waitForDirectory also accepts a document id, so the backup root is found by
        // ROOT_ID_APP_BACKUP even though its display name is never given here.
        assertTrue(waitForDirectory(activity, RootInfo.ROOT_ID_APP_BACKUP).mRoot.isAppBackupFolder());
    }

    @Test
    public void aListOfMoreThanFiftyRowsTurnsTheFastScrollerOn() throws Exception {
        // Long gets files 0 to 50, which is 51 rows, and Fifty gets files 0 to 49, which is 50
        // rows, so the two folders sit on either side of the fast-scroller threshold.
        for (int i = 0; i < 51; i++) {
            makeFile(new File(storage(), "Long"), "file" + i + ".txt");
            if (i < 50) {
                makeFile(new File(storage(), "Fifty"), "file" + i + ".txt");
            }
        }
        final DocumentsActivity activity = launch().get();
        open(waitForDirectory(activity, "primary"), "Long");
        assertEquals(View.VISIBLE, waitForDirectory(activity, "Long").mFastScroller.getVisibility());
        // Back returns to the root listing, which must be showing again before Fifty can be found
        // and clicked.
        activity.onBackPressed();
        open(waitForDirectory(activity, "primary"), "Fifty");
        assertEquals(View.GONE, waitForDirectory(activity, "Fifty").mFastScroller.getVisibility());
    }

    @Test
    public void aFileOpensInItsViewerOrTellsThatNoneCan() throws Exception {
        makeFile(storage(), "notes.txt");
        final DocumentsActivity activity = launch().get();
        final ImageAndVideoFragment fragment = waitForDirectory(activity, "primary");

        open(fragment, "notes.txt");
        // Idling the looper lets the click's posted work run, so the message appears in the view
        // tree before it is searched.
        shadowOf(getMainLooper()).idle();
        // No activity has been registered for the file yet, so the click must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(showsText(activity.getWindow().getDecorView(), "No app can open this file"));

        final Intent view = new Intent(Intent.ACTION_VIEW);
        // The registered resolve entry only matches an intent with the same data and type, so the
        // row's own derived uri and "text/plain" are used here.
        view.setDataAndType(DocumentInfo.fromDirectoryCursor(fragment.mAdapter.getItem(position(fragment, "notes.txt"))).derivedUri,
                "text/plain");
        final ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer.app";
        viewer.activityInfo.name = "viewer.app.ViewActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);

        // The second click on the same row now finds the registered viewer and starts it.
        open(fragment, "notes.txt");
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
        assertEquals("text/plain", started.getType());
        // The flag is tested by bitmask, so other flags set on the started intent do not affect
        // the check.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
