/*
 * Boots the app the way a device would and reports what it shows. The order matters: the media
 * provider is registered and the start files are copied before the activity is created, so its
 * first queries and listings see them. The intent is then built from system properties and
 * started, the main looper runs for two seconds, and the visible texts of the screen, the latest
 * dialog and the latest toast are printed. Finally the decor view is drawn into target/start.png.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: boots the app as a device does (the manifest's Application, then the launcher
 * activity or the intent given by the start.* system properties), prints the texts on screen and
 * writes target/start.png. Run it by name: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A device has a MediaStore provider; Robolectric has none, so the stand-in answers for it.
        Robolectric.buildContentProvider(es.fileexplorer.standin.MediaStoreProvider.class).create("media");
        copyStartFiles(System.getProperty("start.files"));
        Intent intent = startIntent(context);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // An explicit component wins; otherwise the class is the one the package manager resolved
        // for the intent.
        String className = intent.getComponent() != null ? intent.getComponent().getClassName() : info.activityInfo.name;
        // asSubclass makes a resolved class that is not an Activity fail at once with a
        // ClassCastException.
        Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
        // Twenty rounds of 100 ms give the main looper two seconds to run background results and
        // posted UI work before anything is read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        System.out.println("Started " + context.getApplicationContext().getClass().getName() + ", showing " + className);
        View root = activity.getWindow().getDecorView().getRootView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been closed, so only one that is still showing gets
        // printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("-- toast --\n" + ShadowToast.getTextOfLatestToast());
        }
        // The path is relative to the working directory, which under mvn is the module root with
        // its target folder.
        writeScreenshot(root, new File("target/start.png"));
    }

    private static Intent startIntent(Context context) {
        String action = System.getProperty("start.action");
        // Without start.action the plain launcher intent is used, and start.data, start.type and
        // start.component are all ignored.
        if (TextUtils.isEmpty(action)) {
            return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        Intent intent = new Intent(action);
        String data = System.getProperty("start.data");
        String type = System.getProperty("start.type");
        Uri uri = TextUtils.isEmpty(data) ? null : toUri(data);
        // SEND carries its one uri as EXTRA_STREAM with the given type; when there is no data,
        // SEND and SEND_MULTIPLE both fall through to the last branch with a null uri.
        if (Intent.ACTION_SEND.equals(action) && uri != null) {
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && uri != null) {
            java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
            // Here start.data is a comma-separated list, so "a.png,b.png" becomes two stream uris.
            for (String item : data.split(",")) {
                uris.add(toUri(item));
            }
            intent.setType(type);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            // An empty type is passed as null so that the intent carries no type.
            intent.setDataAndType(uri, TextUtils.isEmpty(type) ? null : type);
        }
        String component = System.getProperty("start.component");
        if (!TextUtils.isEmpty(component)) {
            // The component is a class name inside this app's own package, taken from the context.
            intent.setClassName(context, component);
        }
        return intent;
    }

    /** A uri, or a path for a file uri; the device's /storage/emulated/0 is the emulated storage. */
    private static Uri toUri(String data) {
        String path = data.replaceFirst("^/storage/emulated/0", Environment.getExternalStorageDirectory().getPath());
        return Uri.parse(path.startsWith("/") ? "file://" + path : path);
    }

    /**
     * With no start.files property nothing is copied.
     */
    private static void copyStartFiles(String files) throws Exception {
        if (TextUtils.isEmpty(files)) {
            return;
        }
        Path source = Paths.get(files);
        Path target = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            // Casting the stream to an Iterable allows a plain for loop, so checked IOExceptions
            // from createDirectories and copy propagate without wrapping.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // A folder source is mapped onto the storage root itself, so seed/Pics/a.png lands
                // at storage/Pics/a.png; a single-file source is taken relative to its parent and
                // lands at the storage root under its own name.
                Path to = target.resolve((Files.isDirectory(source) ? source : source.getParent()).relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.getParent());
                    // COPY_ATTRIBUTES keeps the modification times that age sorting relies on;
                    // with no REPLACE_EXISTING option, a file that already exists at the target
                    // makes the copy throw.
                    Files.copy(path, to, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    /**
     * Walks depth first and skips any subtree that is not VISIBLE; subclasses of TextView, such as
     * buttons, print as well.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writeScreenshot(View root, File file) throws Exception {
        // Bitmap.createBitmap rejects zero sizes, so a view that was never laid out still yields a
        // 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
