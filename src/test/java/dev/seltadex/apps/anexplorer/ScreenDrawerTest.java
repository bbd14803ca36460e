/*
 * Tests the roots drawer and the directory screen it drives. It builds storage holding a camera
 * photo, a movie, a text file, an empty folder and a bookmarked folder, then checks the drawer's
 * groups and their roots. Picking each root must load that root's files with the expected rows,
 * layout type and empty view. Before launch, user mode is set to 1, and later switched to 2 to
 * check that the storage root then renders as grid cells. titles collects row titles, skipping
 * rows that have no title view.
 */
package dev.seltadex.apps.anexplorer;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dev.seltadex.apps.anexplorer.common.MainConfigHost;
import dev.seltadex.apps.anexplorer.directory.GridDocumentHolder;
import dev.seltadex.apps.anexplorer.directory.ListDocumentHolder;
import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.fragment.RootsFragment;
import dev.seltadex.apps.anexplorer.misc.RootsCache;
import dev.seltadex.apps.anexplorer.model.GroupInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;
import dev.seltadex.apps.anexplorer.provider.ExplorerProvider;
import dev.seltadex.apps.anexplorer.ui.RecyclerViewPlus;

import es.fileexplorer.filebrowser.ezfilemanager.R;
import es.fileexplorer.standin.MediaStoreProvider;

import static dev.seltadex.apps.anexplorer.ScreenTesting.directory;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.pickRoot;
import static dev.seltadex.apps.anexplorer.ScreenTesting.row;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Shares the storage and screen helpers of ScreenTesting with the other screen tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenDrawerTest {

    /** The titles of the document rows (a header row has none). */
    private static List<String> titles(ImageAndVideoFragment fragment) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragment.mAdapter.getItemCount(); i++) {
            // Rows without an android.R.id.title view, such as the gallery header, yield null and
            // are left out.
            final TextView title = row(fragment.mRecyclerView, i).findViewById(android.R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void drawerListsRootsByGroupAndPickingOneShowsItsFilesInTheUserMode() throws Exception {
        // Registers the media provider under "media", so the media roots have data behind them.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        final Context context = RuntimeEnvironment.getApplication();
        makeFile(new File(storage(), "DCIM/Camera"), "a.jpg");
        makeFile(new File(storage(), "Movies"), "film.mp4");
        makeFile(storage(), "notes.txt");
        new File(storage(), "Empty").mkdirs();
        // getParentFile gives the "Music/Live" folder, the one that is bookmarked.
        final File live = makeFile(new File(storage(), "Music/Live"), "x.mp3").getParentFile();
        final ContentValues bookmark = new ContentValues();
        bookmark.put("path", live.getAbsolutePath());
        bookmark.put("title", "Live");
        // The root id "Live" is the id that waitForDirectory waits on later.
        bookmark.put("root_id", "Live");
        context.getContentResolver().insert(ExplorerProvider.buildBookmark(), bookmark);
        // The same folder is not bookmarked twice.
        assertNull(context.getContentResolver().insert(ExplorerProvider.buildBookmark(), bookmark));
        // Refreshes the cached external storage roots before launch, so the drawer is built with
        // the bookmark in place.
        RootsCache.updateRoots(context, RootInfo.EXTERNAL_STORAGE_AUTHORITY);
        // Set before launch so the first screen is built in mode 1; mType 0 for storage and 1 for
        // the media roots are the values this mode gives.
        MainConfigHost.setUserMode(context, 1);
        final DocumentsActivity activity = launch().get();

        final RootsFragment roots = (RootsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_roots);
        final List<String> groups = new ArrayList<>();
        // Renders each group as "label [root titles]"; the cast assumes every item in a group is a
        // RootItem.
        for (int g = 0; g < roots.mAdapter.getGroupCount(); g++) {
            final GroupInfo info = (GroupInfo) roots.mAdapter.getGroup(g);
            final List<String> items = new ArrayList<>();
            for (RootsFragment.Item item : info.itemList) {
                items.add(((RootsFragment.RootItem) item).root.title);
            }
            groups.add(info.label + " " + items);
        }
        // Order matters: groups and the roots within them must appear exactly in this sequence.
        assertEquals("[Storage [Internal storage], Bookmarks [Recycle bin, Live], Apps [Apps, AppBackup], Types [Recent, Images, Videos]]",
                groups.toString());

        // A cold start shows the primary storage, as a list in list mode.
        ImageAndVideoFragment fragment = waitForDirectory(activity, "primary");
        // containsAll rather than equality, because storage also holds DCIM and Movies; the titles
        // form the failure message.
        assertTrue(titles(fragment).toString(), titles(fragment).containsAll(Arrays.asList("Empty", "Music", "notes.txt")));
        assertEquals(0, ((RecyclerViewPlus) fragment.mRecyclerView).mType);
        // Position 0 is a document row here, so in list mode it must use the list holder.
        assertTrue(fragment.mRecyclerView.findViewHolderForAdapterPosition(0) instanceof ListDocumentHolder);
        assertEquals(View.GONE, fragment.mEmptyView.getVisibility());

        // Picking the recycle bin shows its empty folder with the empty view.
        pickRoot(roots, "Bookmarks", "Recycle bin");
        fragment = waitForDirectory(activity, "recycle_bin");
        // The recycle bin folder is empty, so the adapter has no rows and only the empty view
        // shows.
        assertEquals(0, fragment.mAdapter.getItemCount());
        assertEquals(View.VISIBLE, fragment.mEmptyView.getVisibility());
        assertEquals("No files", fragment.mEmptyView.getText().toString());
        assertEquals("Recycle bin", activity.getTitle().toString());

        pickRoot(roots, "Bookmarks", "Live");
        assertEquals("[x.mp3]", titles(waitForDirectory(activity, "Live")).toString());

        // The media roots show their albums in a grid (their mode), the images under the gallery header.
        pickRoot(roots, "Types", "Images");
        fragment = waitForDirectory(activity, RootInfo.ROOT_ID_IMAGES);
        // The Images root lists albums, and only DCIM/Camera holds an image.
        assertEquals("[Camera]", titles(fragment).toString());
        assertEquals(1, ((RecyclerViewPlus) fragment.mRecyclerView).mType);
        // Position 1 is checked because position 0 is the gallery header.
        assertTrue(fragment.mRecyclerView.findViewHolderForAdapterPosition(1) instanceof GridDocumentHolder);
        pickRoot(roots, "Types", "Videos");
        assertEquals("[Movies]", titles(waitForDirectory(activity, RootInfo.ROOT_ID_VIDEOS)).toString());

        // Back on the storage in grid mode: grid cells.
        MainConfigHost.setUserMode(activity, 2);
        pickRoot(roots, "Storage", "Internal storage");
        fragment = waitForDirectory(activity, "primary");
        assertEquals(3, ((RecyclerViewPlus) fragment.mRecyclerView).mType);
        assertTrue(fragment.mRecyclerView.findViewHolderForAdapterPosition(1) instanceof GridDocumentHolder);
        // Picking a root closes the drawer, which may happen after the pick returns.
        waitFor("the drawer to close", () -> !activity.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        // The directory now shown is the same fragment returned by the wait above.
        assertEquals(fragment, directory(activity));
    }
}
