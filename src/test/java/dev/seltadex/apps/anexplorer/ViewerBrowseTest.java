/*
 * Tests the image viewer opened from the main screen and from other apps. Files are made with
 * ViewerTesting.png, tapped in a folder listing or sent as a view intent, and the resulting
 * ImageBrowserActivity is checked through its image paths, its "n/total" toolbar title and its
 * pager's current item. By the assertions, png's last argument sets age and its third sets size,
 * so the expected orders can be worked out from them. sortBy changes the order on the main screen,
 * and taps made afterwards pick up that order.
 */
package dev.seltadex.apps.anexplorer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static android.os.Looper.getMainLooper;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static dev.seltadex.apps.anexplorer.ViewerTesting.png;
import static dev.seltadex.apps.anexplorer.ViewerTesting.tap;
import static dev.seltadex.apps.anexplorer.ViewerTesting.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerBrowseTest {

    private static void idle() {
        // One second of looper time lets pager scrolling and toolbar animations settle before they
        // are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page the pager shows. */
    private static View currentPage(ImageBrowserActivity viewer) {
        // computeScroll advances the pager's scroller, and the decor is laid out again at its
        // current size so that page positions are up to date.
        viewer.mImageShow.computeScroll();
        final View decor = viewer.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        for (int i = 0; i < viewer.mImageShow.getChildCount(); i++) {
            // The shown page is the child whose left edge equals the pager's scroll offset; in the
            // middle of a scroll no child matches and the helper throws.
            if (viewer.mImageShow.getChildAt(i).getLeft() == viewer.mImageShow.getScrollX()) {
                return viewer.mImageShow.getChildAt(i);
            }
        }
        throw new AssertionError("No page shown");
    }

    /** Picks an order in the main screen's Sort dialog. */
    private static void sortBy(DocumentsActivity screen, int button) {
        // The menu click opens the sort dialog fragment; idling first lets it show before its
        // button is looked up by the fragment tag.
        shadowOf(screen).clickMenuItem(R.id.menu_sort);
        shadowOf(getMainLooper()).idle();
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("SortByDialogFragment"))
                .getDialog().findViewById(button).performClick();
        // Idling again applies the new order before the next tap reads the listing.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void opensAtTheTappedImageAmongTheFolderImagesInTheSortOrder() throws Exception {
        final File dir = new File(storage(), "Pics");
        final String a = png(dir, "a.png", 40, 3000_000L).getPath();
        final String b = png(dir, "b.jpg", 10, 1000_000L).getPath();
        final String c = png(dir, "c.png", 20, 2000_000L).getPath();
        ScreenTesting.makeFile(dir, "notes.txt");
        final DocumentsActivity screen = launch().get();
        open(waitForDirectory(screen, "primary"), "Pics");

        // The screen passes the file, its root and the folder's order (none picked: newest first).
        Intent intent = tap(screen, "Pics", "c.png");
        assertEquals(Uri.fromFile(new File(c)), intent.getData());
        // The root travels inside a bundle extra, keyed intent_key_bundle and then
        // intent_key_root.
        final RootInfo root = intent.getBundleExtra("intent_key_bundle").getParcelable("intent_key_root");
        assertEquals(DocumentsApplication.getRootsCache().getPrimaryRoot().rootId, root.rootId);
        ImageBrowserActivity viewer = view(intent);
        // By age, a (3000_000) is newest, then c (2000_000), then b (1000_000), so the list is [a,
        // c, b] and c sits at 2/3.
        assertEquals(Arrays.asList(a, c, b), viewer.mImagePaths);
        assertEquals("2/3", viewer.mToolbar.getTitle().toString());
        assertEquals(c, viewer.mImageGalleryPagerAdapter.getItem(viewer.mImageShow.getCurrentItem()));

        // By name, then by size (smallest first), as picked in the screen.
        sortBy(screen, R.id.iv_sort_name_up);
        viewer = view(tap(screen, "Pics", "c.png"));
        assertEquals(Arrays.asList(a, b, c), viewer.mImagePaths);
        assertEquals("3/3", viewer.mToolbar.getTitle().toString());
        // By size, smallest first, b (10) comes before c (20) and a (40), so c is at 2/3 again.
        sortBy(screen, R.id.iv_sort_size_up);
        intent = tap(screen, "Pics", "c.png");
        viewer = view(intent);
        assertEquals(Arrays.asList(b, c, a), viewer.mImagePaths);
        assertEquals("2/3", viewer.mToolbar.getTitle().toString());

        // An image gone meanwhile shows alone; an intent without an image closes the viewer.
        new File(a).delete();
        // Once a is deleted, its folder no longer lists it, yet the viewer still shows the single
        // requested path as 1/1.
        viewer = view(new Intent(intent).setData(Uri.fromFile(new File(a))));
        assertEquals(Arrays.asList(a), viewer.mImagePaths);
        assertEquals("1/1", viewer.mToolbar.getTitle().toString());
        // An intent with no data makes the viewer finish during setup.
        assertTrue(Robolectric.buildActivity(ImageBrowserActivity.class, new Intent(intent).setData(null)).setup().get().isFinishing());
    }

    @Test
    public void anotherAppsFileUriOpensAmongItsFolderImages() throws Exception {
        final File dir = new File(storage(), "Shared");
        png(dir, "a.png", 10, 1000_000L);
        final String b = png(dir, "b.png", 10, 2000_000L).getPath();
        png(dir, "c.png", 10, 3000_000L);
        final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(b)), "image/png");
        // MATCH_DEFAULT_ONLY resolves the way another app's plain view intent would, and the
        // viewer must also be exported to receive it.
        final ResolveInfo app = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(ImageBrowserActivity.class.getName(), app.activityInfo.name);
        assertTrue(app.activityInfo.exported);
        final ImageBrowserActivity viewer = view(intent.setClassName(app.activityInfo.packageName, app.activityInfo.name));
        // Here c is newest, so the order is c, b, a and b is 2/3.
        assertEquals("2/3", viewer.mToolbar.getTitle().toString());
        assertEquals(b, viewer.mImageGalleryPagerAdapter.getItem(viewer.mImageShow.getCurrentItem()));

        // An upper-case extension or a gif is among the images too.
        final String d = png(dir, "d.GIF", 10, 4000_000L).getPath();
        // d is given the newest age, so it leads at 1/4, which shows that an upper-case .GIF is
        // counted.
        final ImageBrowserActivity gif = view(new Intent(intent).setData(Uri.fromFile(new File(d))));
        assertEquals("1/4", gif.mToolbar.getTitle().toString());
        assertEquals(d, gif.mImageGalleryPagerAdapter.getItem(gif.mImageShow.getCurrentItem()));
    }

    @Test
    public void swipingMovesAndATapHidesAndShowsTheBars() throws Exception {
        final File dir = new File(storage(), "Swipe");
        png(dir, "a.png", 40, 3000_000L);
        png(dir, "b.png", 10, 2000_000L);
        final String c = png(dir, "c.png", 20, 1000_000L).getPath();
        final ImageBrowserActivity viewer = view(tap("Swipe", "b.png"));
        assertEquals("2/3", viewer.mToolbar.getTitle().toString());

        // A swipe to the left.
        final View pager = viewer.mImageShow;
        final int width = pager.getWidth();
        final long t = SystemClock.uptimeMillis();
        // Taking width 1080 as an example, the finger goes down at 1070, moves 108 pixels every 10
        // ms to 206, and lifts at 108 after 90 ms, which is far enough and fast enough to change
        // page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 10, 100, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, width - 10 - i * width / 10, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, width / 10, 100, 0));
        idle();
        assertEquals("3/3", viewer.mToolbar.getTitle().toString());
        // c is the oldest of the three, so the swipe from b lands on the last page, 3/3.
        assertEquals(c, viewer.mImageGalleryPagerAdapter.getItem(viewer.mCurrentPosition));

        // The page shows its picture (Glide through the app's generated GlideRequests).
        ScreenTesting.waitFor("the picture", () -> ((ImageView) currentPage(viewer)).getDrawable() != null);

        // A tap on the image slides the toolbar away and hides the system bars; the next brings them back.
        final View decor = viewer.getWindow().getDecorView();
        currentPage(viewer).performClick();
        idle();
        assertEquals(-viewer.mToolbar.getHeight(), viewer.mToolbar.getTranslationY(), 0.1f);
        // A toolbar with no height would pass the translation check trivially, so its height must
        // be positive.
        assertTrue(viewer.mToolbar.getHeight() > 0);
        // Only the two hide flags are masked, so other UI flags that may be set do not affect the
        // comparison.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        currentPage(viewer).performClick();
        idle();
        assertEquals(0, viewer.mToolbar.getTranslationY(), 0.1f);
        // This comparison is exact, so every system UI flag must be cleared again after the second
        // tap.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }
}
