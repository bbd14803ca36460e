/*
 * Tests that UncompressActivity extracts a zip into the folder that holds it and reports the
 * result in a toast. It is reached by a VIEW intent of type application/zip or by opening the zip
 * in DocumentsActivity's list. setUp registers the media provider and clears the file provider
 * roots, and tearDown clears them again so no test sees another's roots. makeZip writes each
 * entry's own path as its content, so assertExtracted checks both the layout and the bytes with
 * one string per entry. openFromOutside blocks until the activity finishes, so every assertion
 * after it sees the finished extraction and its toast.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extracting a zip: opened from another app (VIEW of application/zip) or picked in the app's list,
 * UncompressActivity extracts it into the folder that holds it.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveUncompressTest {
    /**
     * The application context, shared by the queries, the string lookups and the intents of every
     * test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Registered under the "media" authority before each test, so the MediaStore query in the
        // first test resolves against this provider.
        Robolectric.buildContentProvider(es.fileexplorer.standin.MediaStoreProvider.class).create("media");
        // Starts each test with no file provider roots left from an earlier one.
        ScreenTesting.clearFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        ScreenTesting.clearFileProviderRoots();
    }

    /**
     * Builds a two-entry zip at the given path and returns that same file; the nested "Photos/sub"
     * entry makes extraction create intermediate folders.
     */
    private static File makeZip(File zip) throws Exception {
        // The parent folder may not exist yet, since tests place zips under folders such as
        // "Other".
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"Photos/a.txt", "Photos/sub/b.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Content equals the entry name in the default charset; assertExtracted decodes
                // with the default charset too, so the round trip matches.
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Reads both entries back from the target folder; a missing file makes readAllBytes throw, and
     * wrong content fails the equality.
     */
    private static void assertExtracted(File dir) throws Exception {
        assertEquals("Photos/a.txt", new String(Files.readAllBytes(new File(dir, "Photos/a.txt").toPath())));
        assertEquals("Photos/sub/b.txt", new String(Files.readAllBytes(new File(dir, "Photos/sub/b.txt").toPath())));
    }

    private Activity openFromOutside(Uri uri) {
        // Routes the intent through SaveToEZTest.start, then checks that the resolved screen is
        // UncompressActivity and not some other handler.
        final Activity activity = SaveToEZTest.start(mContext, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zip"));
        assertTrue(activity instanceof UncompressActivity);
        // Waiting for isFinishing is what lets callers assert on files and toasts right after this
        // returns.
        waitFor("the activity to close", activity::isFinishing);
        return activity;
    }

    @Test
    public void aZipOpenedFromOutsideIsExtractedIntoItsFolder() throws Exception {
        final File zip = makeZip(new File(storage(), "Download/photos.zip"));
        final Uri uri;
        // Looks up the zip's MediaStore row by its absolute path in "_data" to get its id; the
        // content uri is then ".../external/<id>".
        try (Cursor cursor = mContext.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"_id"}, "_data=?", new String[]{zip.getAbsolutePath()}, null)) {
            cursor.moveToFirst();
            uri = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), cursor.getString(0));
        }
        openFromOutside(uri);
        assertExtracted(zip.getParentFile());
        // Success is told only through the toast, so the latest toast text is the check.
        assertEquals(mContext.getString(R.string.uncompress_successfully), ShadowToast.getTextOfLatestToast());

        // A downloads document whose id is not a number, as newer Androids give, has no path here.
        final ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        // Makes the package manager report a documents provider with the downloads authority, so
        // the uri below resolves to a known provider.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        // The document id "msf:12" is not numeric, so no file path can be derived from it and the
        // activity must toast an error.
        openFromOutside(DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "msf:12"));
        assertEquals(mContext.getString(R.string.uncompress_error), ShadowToast.getTextOfLatestToast());

        // A uri that gives no file to extract is told as an error.
        final File other = makeZip(new File(storage(), "Other/photos.zip"));
        // A file provider uri for a zip in "Other" gives no file to extract.
        openFromOutside(SaveToEZTest.fileProviderUri(mContext, other));
        assertEquals(mContext.getString(R.string.uncompress_error), ShadowToast.getTextOfLatestToast());
        // The folder still holds only the zip itself, so nothing was written beside it.
        assertEquals(1, other.getParentFile().list().length);
    }

    @Test
    public void aZipPickedInTheListIsExtractedBesideIt() throws Exception {
        makeZip(new File(storage(), "Download/photos.zip"));
        final DocumentsActivity documents = launch().get();
        open(waitForDirectory(documents, "primary"), "Download");
        // Only what the pick starts counts, not what the start of the screen did.
        shadowOf(documents).clearNextStartedActivities();
        open(waitForDirectory(documents, "Download"), "photos.zip");

        // Because the earlier starts were cleared, this is the intent produced by opening
        // photos.zip.
        final Intent next = shadowOf(documents).getNextStartedActivity();
        assertEquals(UncompressActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not start the launched activity on its own, so it is built from that
        // intent and taken through setup.
        final Activity activity = Robolectric.buildActivity(UncompressActivity.class, next).setup().get();
        waitFor("the activity to close", activity::isFinishing);
        assertExtracted(new File(storage(), "Download"));
    }

    @Test
    public void theExtractionReportsToTheScreenRecreatedWhileItRuns() throws Exception {
        final File zip = makeZip(new File(storage(), "Download/photos.zip"));
        final List<Runnable> held = new ArrayList<>();
        // AsyncTask work is held in the list instead of run, so the extraction cannot finish
        // before the recreation below.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // A document uri on the external storage authority, built from the zip's document id.
        final Uri uri = DocumentsContract.buildDocumentUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY, FEUtil.getDocIdForFile(mContext, zip));
        final ActivityController<UncompressActivity> controller = Robolectric.buildActivity(UncompressActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        // The screen turns while the extraction runs.
        controller.recreate();
        // The held tasks run only after recreate, so their result has to reach the new activity
        // instance.
        held.forEach(Runnable::run);
        // controller.get() now returns the recreated activity; it must be the one that finishes.
        waitFor("the recreated activity to close", controller.get()::isFinishing);
        assertExtracted(zip.getParentFile());
        assertEquals(mContext.getString(R.string.uncompress_successfully), ShadowToast.getTextOfLatestToast());
    }
}
