/*
 * Robolectric tests that drive the media and apps document providers through the app's
 * ContentResolver, the way the UI reads them. makeFile writes files under the external storage
 * directory of the sandbox, and installPackage registers packages with the shadow PackageManager.
 * children turns one child-documents query into DocumentInfo objects, and names joins their
 * display names so a whole listing can be checked with one string compare. The media test
 * registers MediaStoreProvider under the authority "media" before it makes any file. The apps test
 * needs its packages installed before the apps root is listed.
 */
package dev.seltadex.apps.anexplorer.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.welvelix.common.util.DebugUtils;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.standin.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * The Robolectric application for this test; its resolver reaches the providers registered in
     * the sandbox, including ones built with Robolectric.buildContentProvider.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * The path is relative to external storage, so "DCIM/Camera/a.jpg" lands in a Camera folder
     * under it. The parent folders are made first and an existing file is overwritten. The file is
     * returned so a caller can take its folder, as the media test does.
     */
    private static File makeFile(String path, byte[] content) throws IOException {
        final File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    private List<DocumentInfo> children(String authority, String documentId) {
        final List<DocumentInfo> docs = new ArrayList<>();
        // A null projection asks the provider for its default columns. The cursor is expected to
        // be non-null: a null one ends the test with a NullPointerException, and
        // try-with-resources closes the cursor even when an assertion fails mid-loop.
        try (Cursor cursor = mResolver.query(DocumentsContract.buildChildDocumentsUri(authority, documentId), null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Rows keep the cursor's order, so the asserted listings also check the provider's
                // sort order.
                docs.add(DocumentInfo.fromCursor(cursor, authority));
            }
        }
        return docs;
    }

    /**
     * A comma goes only between names, so [a.jpg, b.PNG] gives "a.jpg,b.PNG" and an empty list
     * gives "".
     */
    private static String names(List<DocumentInfo> docs) {
        final StringBuilder names = new StringBuilder();
        for (DocumentInfo doc : docs) {
            names.append(names.length() > 0 ? "," : "").append(doc.displayName);
        }
        return names.toString();
    }

    @Test
    public void mediaRootsListAlbumsOfTheStorageAndAlbumsListTheirMedia() throws Exception {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // camera is the DCIM/Camera folder. That folder gets two images and a video,
        // Pictures/Shots gets an image, Movies gets a video, and Documents gets a text file that
        // must show up in neither media root.
        final File camera = makeFile("DCIM/Camera/a.jpg", new byte[]{1}).getParentFile();
        makeFile("DCIM/Camera/b.PNG", new byte[]{1, 2});
        makeFile("DCIM/Camera/clip.mp4", new byte[]{3});
        makeFile("Pictures/Shots/c.webp", new byte[]{4});
        makeFile("Movies/film.mkv", new byte[]{5});
        makeFile("Documents/notes.txt", new byte[]{6});

        // The app's roots list both media roots.
        final RootInfo imagesRoot = DocumentsApplication.getRootsCache().getRoot(MediaDocumentsProvider.AUTHORITY, RootInfo.ROOT_ID_IMAGES);
        assertTrue(imagesRoot.isImages() && RootInfo.isLibraryMedia(imagesRoot));
        assertEquals(RootInfo.ROOT_ID_IMAGES, imagesRoot.documentId);
        assertTrue(DocumentsApplication.getRootsCache().getRoot(MediaDocumentsProvider.AUTHORITY, RootInfo.ROOT_ID_VIDEOS).isVideos());

        // Only folders that hold images are albums here: Camera and Shots, in that order. Movies
        // has only a video and Documents only text.
        final List<DocumentInfo> albums = children(MediaDocumentsProvider.AUTHORITY, imagesRoot.documentId);
        assertEquals("Camera,Shots", names(albums));
        final DocumentInfo cameraAlbum = albums.get(0);
        assertTrue(cameraAlbum.isDirectory() && cameraAlbum.isAlbum() && cameraAlbum.isDeleteSupported());
        // An album's path is its real folder, which is what the delete below relies on.
        assertEquals(camera.getAbsolutePath(), cameraAlbum.path);

        // clip.mp4 sits in Camera too but is left out of an images listing.
        final List<DocumentInfo> images = children(MediaDocumentsProvider.AUTHORITY, cameraAlbum.documentId);
        assertEquals("a.jpg,b.PNG", names(images));
        final DocumentInfo image = images.get(1);
        // The upper-case extension of b.PNG still gives image/png, and its size is the two bytes
        // written.
        assertEquals("image/png", image.mimeType);
        assertEquals(2, image.size);
        assertEquals(new File(camera, "b.PNG").getAbsolutePath(), image.path);
        assertTrue(image.isDeleteSupported() && image.isCopySupported() && image.isMoveSupported() && !image.isAlbum());
        // The album opened from its own Uri is the same folder.
        assertEquals(cameraAlbum.path, DocumentInfo.fromUri(mResolver, cameraAlbum.derivedUri).path);

        // The videos root lists Camera for clip.mp4 and Movies for film.mkv.
        final List<DocumentInfo> videoAlbums = children(MediaDocumentsProvider.AUTHORITY, RootInfo.ROOT_ID_VIDEOS);
        assertEquals("Camera,Movies", names(videoAlbums));
        assertEquals("clip.mp4", names(children(MediaDocumentsProvider.AUTHORITY, videoAlbums.get(0).documentId)));

        // Deleting the only picture of an album deletes its file, and the album goes with it.
        final DocumentInfo shot = children(MediaDocumentsProvider.AUTHORITY, albums.get(1).documentId).get(0);
        // Shots held only c.webp, so deleting that document removes the file and the Shots album
        // with it.
        assertTrue(DebugUtils.deleteDocument(mResolver, shot.derivedUri));
        assertFalse(new File(shot.path).exists());
        assertEquals("Camera", names(children(MediaDocumentsProvider.AUTHORITY, RootInfo.ROOT_ID_IMAGES)));
        // A second delete of the same Uri reports false, because the document no longer exists.
        assertFalse(DebugUtils.deleteDocument(mResolver, shot.derivedUri));
        // A picture is no folder.
        try {
            // Asking for the children of an image id must raise FileNotFoundException; reaching
            // fail() means the provider treated the image as a folder.
            DocumentInfo.fromUri(mResolver, DocumentsContract.buildChildDocumentsUri(MediaDocumentsProvider.AUTHORITY, image.documentId));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void appsRootListsTheUserAppsAndAnAppOpensAsItsApk() throws Exception {
        // These bytes start with the ZIP local-header signature that APK files carry, followed by
        // one marker byte, so the read-back below can be compared byte for byte.
        final byte[] apk = {'P', 'K', 3, 4, 42};
        installPackage("com.example.notes", 0, makeFile("apks/notes.apk", apk));
        // FLAG_SYSTEM marks a system app, which the apps root must leave out; flags of 0 make
        // notes a user app.
        installPackage("com.example.system", ApplicationInfo.FLAG_SYSTEM, makeFile("apks/system.apk", apk));

        final RootInfo appsRoot = DocumentsApplication.getRootsCache().getRoot(AppsProvider.AUTHORITY, AppsProvider.ROOT_ID_APPS);
        assertTrue(RootInfo.isApps(appsRoot));
        DocumentInfo notes = null;
        for (DocumentInfo app : children(AppsProvider.AUTHORITY, appsRoot.documentId)) {
            // The document id is the failure message, so a listed system app shows its own id.
            assertFalse(app.documentId, app.documentId.contains("com.example.system"));
            // notes stays null if no listed id maps back to com.example.notes, and the test then
            // fails at the mime check with a NullPointerException.
            if ("com.example.notes".equals(AppsProvider.getPackageForDocId(app.documentId))) {
                notes = app;
            }
        }
        assertEquals("application/vnd.android.package-archive", notes.mimeType);
        assertTrue(notes.isCopySupported());
        try (InputStream in = mResolver.openInputStream(notes.derivedUri)) {
            // The buffer is one byte longer than the apk, so the single read can report every byte
            // the stream gives at once, up to one past the apk's five.
            final byte[] read = new byte[apk.length + 1];
            assertEquals(apk.length, in.read(read));
            assertArrayEquals(apk, java.util.Arrays.copyOf(read, apk.length));
        }
        // An app that is not installed has no document.
        try {
            // "app:" followed by a package name is the document id this test expects for an app,
            // here one that was never installed.
            DocumentInfo.fromUri(mResolver, DocumentsContract.buildDocumentUri(AppsProvider.AUTHORITY, "app:com.example.gone"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * sourceDir points at the file written by makeFile; the test expects opening the app's
     * document to give that file's bytes.
     */
    private void installPackage(String packageName, int flags, File apk) {
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.flags = flags;
        packageInfo.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(mContext.getPackageManager()).installPackage(packageInfo);
    }
}
