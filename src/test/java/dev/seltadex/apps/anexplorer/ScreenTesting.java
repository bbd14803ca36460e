/*
 * Static helpers shared by the main-screen and viewer tests. makeFile puts content on the emulated
 * storage, launch starts the screen, and waitFor drives the main looper until a condition holds.
 * waitForDirectory, row, position and open build on each other: a listing is awaited, laid out at
 * a fixed phone size, a row's view is found by scrolling it into place, and that view is clicked.
 * pickRoot does the same for the drawer's expandable list.
 */
package dev.seltadex.apps.anexplorer;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.fragment.RootsFragment;
import dev.seltadex.apps.anexplorer.model.GroupInfo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the main-screen tests: files on the emulated storage, the launcher, waiting
 * for the background loads, and laying out the list.
 */
public final class ScreenTesting {

    private ScreenTesting() {
    }

    static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Creates any missing parent folders and writes the name's bytes as the content, so the file
     * is never empty; an existing file of that name is overwritten.
     */
    static File makeFile(File dir, String name) throws IOException {
        dir.mkdirs();
        final File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        return file;
    }

    /**
     * Starts the main screen from the launcher; the splash it starts at a cold start is taken off
     * the started activities.
     */
    static ActivityController<DocumentsActivity> launch() {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final ActivityController<DocumentsActivity> controller = Robolectric.buildActivity(DocumentsActivity.class, intent).setup();
        // Taking the splash out of the queue means a later getNextStartedActivity in a test sees
        // only the activities that test caused.
        shadowOf(controller.get()).getNextStartedActivity();
        return controller;
    }

    /**
     * Each round runs 10 ms of main-looper time, checks the condition, and then sleeps 10 ms of
     * real time for background threads, so 1000 rounds give about 10 seconds before the test
     * fails; an interrupt ends the wait early with the same failure.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** FileProvider keeps the roots it found first, in the emulated folders of an earlier test. */
    public static void clearFileProviderRoots() throws Exception {
        // The field is private and static, so it is read reflectively with a null receiver and
        // then cleared as a Map.
        final Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static ImageAndVideoFragment directory(DocumentsActivity activity) {
        return (ImageAndVideoFragment) ImageAndVideoFragment.get(activity.getSupportFragmentManager());
    }

    /**
     * Waits for the directory fragment to show the listing of the folder with this name (or
     * document id), then lays the list out so that its rows exist.
     */
    static ImageAndVideoFragment waitForDirectory(DocumentsActivity activity, String name) {
        // The wait succeeds only once the fragment shows the requested folder, matched by display
        // name or by document id, and its adapter has a cursor, so a stale listing of the previous
        // folder never satisfies it.
        waitFor("the listing of " + name, () -> {
            final ImageAndVideoFragment fragment = directory(activity);
            return fragment != null && fragment.mAdapter != null && fragment.mDoc != null
                    && (name.equals(fragment.mDoc.displayName) || name.equals(fragment.mDoc.documentId))
                    && fragment.mAdapter.mCursor != null;
        });
        final ImageAndVideoFragment fragment = directory(activity);
        layout(fragment.mRecyclerView);
        return fragment;
    }

    /**
     * Pending main-looper work runs first, then the view is measured and laid out at exactly 1080
     * by 1920 so that its rows are created.
     */
    static void layout(View view) {
        shadowOf(getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Scrolls the list from this row to its farther end, one row at a time on a screen one row high. */
    static void scrollAway(RecyclerView list, int from) {
        // The far end is chosen relative to the middle: with 10 items, starting at 3 goes toward 9
        // and starting at 7 goes toward 0.
        final int end = from < list.getAdapter().getItemCount() / 2 ? list.getAdapter().getItemCount() - 1 : 0;
        // The step is the sign of end minus from, so the loop moves one position at a time in that
        // direction.
        for (int position = from; position != end; position += Integer.signum(end - from)) {
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 30);
        }
    }

    /**
     * The first layout gives the list a size, and the second applies the scroll request, so the
     * holder exists when it is looked up; if none exists the test fails.
     */
    static View row(RecyclerView list, int position) {
        layout(list);
        list.scrollToPosition(position);
        layout(list);
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            fail("No row at " + position);
        }
        return holder.itemView;
    }

    static int position(ImageAndVideoFragment fragment, String name) {
        // Every row is scrolled into view in turn, and its android.R.id.title text is compared;
        // the first row whose text equals the name wins, and an AssertionError is thrown when no
        // row matches.
        for (int i = 0; i < fragment.mAdapter.getItemCount(); i++) {
            if (name.equals(((TextView) row(fragment.mRecyclerView, i).findViewById(android.R.id.title)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("No row " + name);
    }

    static void open(ImageAndVideoFragment fragment, String name) {
        row(fragment.mRecyclerView, position(fragment, name)).performClick();
    }

    /** Picks the root with this title in the drawer's group. */
    static void pickRoot(RootsFragment roots, String group, String title) {
        for (int g = 0; g < roots.mAdapter.getGroupCount(); g++) {
            final GroupInfo info = (GroupInfo) roots.mAdapter.getGroup(g);
            // The label test sits in the inner loop condition, so groups with another label are
            // skipped without reading their items.
            for (int c = 0; info.label.equals(group) && c < info.itemList.size(); c++) {
                if (((RootsFragment.RootItem) info.itemList.get(c)).root.title.equals(title)) {
                    // The group and child indexes are packed and turned into a flat list position;
                    // the list is laid out, and its child index is the flat position minus the
                    // first visible one.
                    final int flat = roots.mList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    layout(roots.mList);
                    final View view = roots.mList.getChildAt(flat - roots.mList.getFirstVisiblePosition());
                    roots.mList.performItemClick(view, flat, 0);
                    return;
                }
            }
        }
        throw new AssertionError("No root " + title + " in " + group);
    }
}
