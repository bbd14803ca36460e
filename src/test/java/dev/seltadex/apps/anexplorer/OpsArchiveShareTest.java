/*
 * Runs two flows in folders on primary storage. The first compresses two files into a zip in the
 * same folder, then extracts it there; the extracted names clash with the originals and so get a
 * numbered suffix. The second checks how Share builds its intents. Several files go as
 * ACTION_SEND_MULTIPLE with file-provider content URIs inside a chooser, and a single file goes as
 * ACTION_SEND with its document URI. A selection of folders only produces a message, and 101 files
 * exceed the limit, so nothing is started.
 */
package dev.seltadex.apps.anexplorer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static dev.seltadex.apps.anexplorer.OpsTesting.action;
import static dev.seltadex.apps.anexplorer.OpsTesting.select;
import static dev.seltadex.apps.anexplorer.OpsTesting.sorted;
import static dev.seltadex.apps.anexplorer.OpsTesting.tap;
import static dev.seltadex.apps.anexplorer.OpsTesting.waitForText;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.row;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpsArchiveShareTest {

    /**
     * Opens a top-level folder of primary storage and returns the listing fragment once it shows
     * that folder.
     */
    private static ImageAndVideoFragment openFolder(DocumentsActivity activity, String name) {
        open(waitForDirectory(activity, "primary"), name);
        return waitForDirectory(activity, name);
    }

    @Test
    public void theSelectionIsZippedInTheFolderAndTheZipExtractsBesideIt() throws Exception {
        final File dir = new File(storage(), "Arc");
        makeFile(dir, "a.txt");
        makeFile(dir, "b.txt");
        final DocumentsActivity activity = launch().get();
        final ImageAndVideoFragment fragment = openFolder(activity, "Arc");

        select(fragment, "a.txt", "b.txt");
        tap(fragment, "Compress");
        waitForText(activity, "Compressed");
        // Three entries: a.txt, b.txt and the new zip.
        waitFor("the zip in the listing", () -> fragment.mAdapter.getItemCount() == 3);
        // Named after the first of the selection, in the listing's order
        final String zip = dir.list((d, name) -> name.endsWith(".zip"))[0];
        // Both names are accepted, so the test doesn't depend on how the listing sorts the two
        // files.
        assertTrue(zip.equals("a.txt.zip") || zip.equals("b.txt.zip"));
        try (java.util.zip.ZipFile entries = new java.util.zip.ZipFile(new File(dir, zip))) {
            // Two entries, one for each selected file.
            assertEquals(2, entries.size());
        }

        select(fragment, zip);
        action(fragment, 7);
        waitForText(activity, "Extracted");
        // Five entries: the two originals, the zip and the two extracted copies.
        waitFor("the extracted files in the listing", () -> fragment.mAdapter.getItemCount() == 5);
        // Existing files are not overwritten: each extracted copy gets "(0)" inserted before its
        // extension.
        assertEquals("[a(0).txt, a.txt, b(0).txt, b.txt, " + zip + "]", sorted(dir));
        // The extracted copy of b.txt holds the original's content.
        assertEquals("b.txt", new String(java.nio.file.Files.readAllBytes(new File(dir, "b(0).txt").toPath())));
    }

    @Test
    public void sharingGoesThroughTheChooserWithContentUrisUpToTheLimit() throws Exception {
        final File dir = new File(storage(), "Share");
        for (int i = 0; i < 3; i++) {
            makeFile(dir, "f00" + i + ".txt");
        }
        // 101 files in Many, one more than the limit that the last part of the test checks.
        for (int i = 0; i < 101; i++) {
            makeFile(new File(storage(), "Many"), "m" + i + ".txt");
        }
        // Two folders holding one file each, for the folder-only share.
        makeFile(new File(dir, "d1"), "x.txt");
        makeFile(new File(dir, "d2"), "y.txt");
        final DocumentsActivity activity = launch().get();
        final ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        // Gives the package manager an activity that handles ACTION_CHOOSER, so the chooser intent
        // has somewhere to go.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        final ImageAndVideoFragment fragment = openFolder(activity, "Share");
        // Drops activities started during launch, so the next getNextStartedActivity returns the
        // share.
        shadowOf(activity).clearNextStartedActivities();

        select(fragment, "f000.txt", "f001.txt");
        tap(fragment, "Share");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent share = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("text/plain", share.getType());
        // The receiving app reads through these URIs, so the read-grant flag has to be on the
        // inner intent.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        final ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Several files are shared as file-provider URIs under the "external" path, in the order
        // they were selected.
        assertEquals("[content://es.fileexplorer.filebrowser.ezfilemanager.core.fileProvider/external/Share/f000.txt, "
                + "content://es.fileexplorer.filebrowser.ezfilemanager.core.fileProvider/external/Share/f001.txt]", uris.toString());

        // One file goes as its document.
        select(fragment, "f002.txt");
        tap(fragment, "Share");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A single file is addressed by its document id, primary:Share/f002.txt, with the colon
        // and slash URL-encoded.
        assertEquals("content://es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents/document/primary%3AShare%2Ff002.txt",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Folders hold nothing to share: the bar keeps Share off, and the action says so.
        select(fragment, "d1", "d2");
        action(fragment, 8);
        waitForText(activity, "Nothing to share");

        // 101 files are one more than a share takes.
        activity.onBackPressed();
        final ImageAndVideoFragment many = openFolder(activity, "Many");
        // Clicking the first row's icon starts selection mode, which provides the action mode menu
        // that holds select all.
        row(many.mRecyclerView, 0).findViewById(android.R.id.icon).performClick();
        // Select all is an action view in the menu, so its view is clicked rather than the menu
        // item.
        many.mActionMode.getMenu().findItem(R.id.menu_select_all).getActionView().performClick();
        assertEquals(101, many.mAdapter.getCheckedItemCount());
        tap(many, "Share");
        waitForText(activity, "You can share at most 100 files at a time");
        // Over the limit nothing is started, not even the chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
