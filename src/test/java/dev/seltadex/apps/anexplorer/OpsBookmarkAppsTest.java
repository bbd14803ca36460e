/*
 * Covers bookmarks and the Apps root. Bookmarking two selected folders adds exactly one bookmark
 * root, for Live, with the folder's title and absolute path, and the drawer shows it without
 * reloading. Two packages are installed through ShadowPackageManager, and only one has a launcher
 * activity. Opening that one starts its main component, opening a selection that includes the
 * other shows an error, and backing up copies its APK into AppBackup. The snackbar's View action
 * then opens that folder in DocumentsActivity, and clickText finds that button in the window's
 * view tree.
 */
package dev.seltadex.apps.anexplorer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.fragment.RootsFragment;
import dev.seltadex.apps.anexplorer.model.RootInfo;
import dev.seltadex.apps.anexplorer.provider.AppsProvider;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static dev.seltadex.apps.anexplorer.OpsTesting.action;
import static dev.seltadex.apps.anexplorer.OpsTesting.select;
import static dev.seltadex.apps.anexplorer.OpsTesting.showsText;
import static dev.seltadex.apps.anexplorer.OpsTesting.tap;
import static dev.seltadex.apps.anexplorer.OpsTesting.waitForText;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.layout;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.pickRoot;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpsBookmarkAppsTest {

    @Test
    public void aBookmarkedFolderJoinsTheRoots() throws Exception {
        makeFile(new File(storage(), "Bk/Live"), "x.mp3");
        makeFile(new File(storage(), "Bk/Other"), "y.mp3");
        final DocumentsActivity activity = launch().get();
        open(waitForDirectory(activity, "primary"), "Bk");
        final ImageAndVideoFragment fragment = waitForDirectory(activity, "Bk");

        select(fragment, "Live", "Other");
        action(fragment, 11);
        waitForText(activity, "Bookmark added");
        int bookmarks = 0;
        for (RootInfo root : DocumentsApplication.getRootsCache(activity).getRoots()) {
            if (RootInfo.isBookmark(root)) {
                bookmarks++;
                // Both Live and Other were selected, yet only Live becomes a bookmark, as the
                // count of one below requires.
                assertEquals("Live", root.title);
                assertEquals(new File(storage(), "Bk/Live").getAbsolutePath(), root.path);
            }
        }
        assertEquals(1, bookmarks);
        // The drawer shows it at once, with no leaving and coming back
        final RootsFragment drawer = (RootsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_roots);
        // Lays out the drawer list before its views are searched for the bookmark's title.
        layout(drawer.mList);
        assertTrue(showsText(drawer.mList, "Live"));
    }

    /**
     * sourceDir points at a real file on primary storage, so a backup has an APK to copy.
     * launchable adds a main activity with a MAIN/LAUNCHER filter, and without one Open fails, as
     * the widget case shows.
     */
    private static void install(ShadowPackageManager packages, String packageName, boolean launchable) throws Exception {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // makeFile returns the created file; only its existence as the package's APK matters here.
        info.applicationInfo.sourceDir = makeFile(new File(storage(), "apks"), packageName + ".apk").getAbsolutePath();
        packages.installPackage(info);
        if (launchable) {
            final ComponentName main = new ComponentName(packageName, packageName + ".Main");
            packages.addActivityIfNotPresent(main);
            final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void appsOpenAndAreBackedUpIntoAppBackupFromTheBar() throws Exception {
        final DocumentsActivity activity = launch().get();
        final ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        install(packages, "com.example.notes", true);
        install(packages, "com.example.widget", false);
        // Waits for the first listing before switching roots, so the drawer is filled in.
        waitForDirectory(activity, "primary");
        pickRoot((RootsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_roots), "Apps", "Apps");
        final ImageAndVideoFragment fragment = waitForDirectory(activity, AppsProvider.DOC_ID_APPS_ROOT);
        // Clears activities started during launch, so the next started activity is the opened app.
        shadowOf(activity).clearNextStartedActivities();

        select(fragment, "com.example.notes");
        tap(fragment, "Open");
        // Open resolves the package's launcher component and starts it.
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        // Open keeps the selection: notes is tapped off, and the widget, with no launcher activity,
        // can't be opened.
        select(fragment, "com.example.notes", "com.example.widget");
        tap(fragment, "Open");
        waitForText(activity, "Unable to open the app");

        select(fragment, "com.example.notes");
        tap(fragment, "Back up");
        waitForText(activity, "Backed up to the AppBackup folder");
        final File backup = new File(storage(), "AppBackup");
        assertEquals(2, backup.list().length);
        assertTrue(new File(backup, "com.example.notes.apk").exists());
        // The snackbar's button is not in the view tree right after the toast, so the test waits
        // until a TextView reading "View" appears.
        waitFor("the snackbar's View", () -> showsText(activity.getWindow().getDecorView(), "View"));
        // The return value is ignored; the started intent checked below is what proves the click.
        clickText(activity.getWindow().getDecorView(), "View");
        final Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // View points at the AppBackup folder's document URI and is handled by DocumentsActivity
        // itself.
        assertEquals("content://es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents/document/AppBackup",
                view.getData().toString());
        assertEquals(DocumentsActivity.class.getName(), view.getComponent().getClassName());
    }

    /**
     * Depth-first search of the view tree that clicks the first TextView whose text equals the
     * given string. A match whose performClick returns false doesn't stop the search, so later
     * siblings are still tried; the method returns false when nothing matches or no click was
     * handled.
     */
    private static boolean clickText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
