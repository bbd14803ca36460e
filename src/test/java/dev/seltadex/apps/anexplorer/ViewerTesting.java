/*
 * Shared Robolectric steps for the image viewer tests. png writes a small red PNG and sets its
 * modification time. tap and tapInBin drive a DocumentsActivity to open an image, either from a
 * storage folder or from the recycle bin root, and return the intent it starts after checking that
 * it targets ImageBrowserActivity. view builds the viewer from that intent and waits until its
 * image list is loaded. inBin finds a file by name anywhere under the bin folder.
 */
package dev.seltadex.apps.anexplorer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import com.welvelix.common.util.NavUtils;

import dev.seltadex.apps.anexplorer.model.DocumentInfo;

import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the image viewer tests: small PNGs on the emulated storage, and the viewer as
 * the main screen opens it for a tapped image.
 */
final class ViewerTesting {

    private ViewerTesting() {
    }

    /** A PNG of the given width whose modification time is the given one. */
    static File png(File dir, String name, int width, long lastModified) throws IOException {
        dir.mkdirs();
        final File file = new File(dir, name);
        // The height is fixed at 4 pixels; only the width comes from the caller.
        final Bitmap bitmap = Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This is set after the stream closes, because writing would otherwise overwrite the time
        // with the time of the write.
        file.setLastModified(lastModified);
        return file;
    }

    /** The intent the main screen starts for the image tapped in the folder. */
    static Intent tap(String folder, String image) {
        final DocumentsActivity screen = launch().get();
        // Waits for the primary root's listing before opening the folder, and tap then waits for
        // the folder's listing before opening the image.
        open(waitForDirectory(screen, "primary"), folder);
        return tap(screen, folder, image);
    }

    /** The same on a screen that shows the folder. */
    static Intent tap(DocumentsActivity screen, String folder, String image) {
        open(waitForDirectory(screen, folder), image);
        return started(screen);
    }

    /** The intent the main screen starts for an image picked in the recycle bin. */
    static Intent tapInBin(File image) throws IOException {
        final DocumentsActivity screen = launch().get();
        // The bin root is picked first, so the screen handles the document as a bin item and not
        // as a plain file.
        screen.onRootPicked(DocumentsApplication.getRootsCache(screen).getRecycleBinRoot());
        screen.onDocumentPicked(DocumentInfo.fromFile(screen, screen.getContentResolver(), image));
        return started(screen);
    }

    private static Intent started(DocumentsActivity screen) {
        // Pops the oldest started activity off the shadow's queue, so any earlier start that was
        // never read would be returned here and fail the assertion.
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Where the recycle bin keeps the image of this name (null: not there). */
    static File inBin(Context context, String name) throws IOException {
        try (Stream<Path> files = Files.walk(new File(NavUtils.getRecycleBinPath(context)).toPath())) {
            // Returns the first match in walk order, or null. The try-with-resources closes the
            // directory handles that Files.walk keeps open.
            return files.map(Path::toFile).filter(file -> file.getName().equals(name)).findFirst().orElse(null);
        }
    }

    /** The viewer started by the intent, once its folder's images are loaded. */
    static ImageBrowserActivity view(Intent intent) {
        final ActivityController<ImageBrowserActivity> controller = Robolectric.buildActivity(ImageBrowserActivity.class, intent).setup();
        // setup takes the activity to resumed, but the image list is only set later, so waitFor
        // polls until mImagePaths is no longer null.
        waitFor("the images", () -> controller.get().mImagePaths != null);
        return controller.get();
    }
}
