/*
 * Checks the Recent root of the main screen. Files of different ages are made on storage, one of
 * them inside a dot-folder, and the Recent root is picked straight from the roots cache. The test
 * then reads the RecentFragment adapter in order, turning date-header rows into their shown text
 * and file rows into display names, and compares the result with one expected list. It ends by
 * registering a viewer for the second row's uri and clicking that tile.
 */
package dev.seltadex.apps.anexplorer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.format.DateUtils;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dev.seltadex.apps.anexplorer.fragment.RecentFragment;
import dev.seltadex.apps.anexplorer.model.RecentItem;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.row;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecentsTest {

    @Test
    public void recentsListTodaysNewFileUnderTodaysHeaderAndATileOpensIt() throws Exception {
        final File old = makeFile(new File(storage(), "Docs"), "old.txt");
        // Setting the time three days back places old.txt under a "3 days ago" header instead of
        // under Today.
        old.setLastModified(System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS);
        // The file inside .hidden must not appear anywhere in the rows asserted below.
        makeFile(new File(storage(), ".hidden"), "secret.txt");
        makeFile(storage(), "today.txt");
        final DocumentsActivity activity = launch().get();

        // The drawer's Recent root, as the recents provider gives it.
        activity.onRootPicked(DocumentsApplication.getRootsCache(activity).getRoot(RootInfo.RECENTS_AUTHORITY, RootInfo.ROOT_ID_RECENTS));
        // The adapter fills in the background, so the test polls until both the fragment and its
        // mRecentItems exist before reading any rows.
        waitFor("the recent files", () -> {
            final RecentFragment fragment = (RecentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_directory);
            return fragment != null && fragment.mAdapter != null && fragment.mAdapter.mRecentItems != null;
        });
        final RecentFragment fragment = (RecentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_directory);

        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < fragment.mAdapter.getItemCount(); i++) {
            final RecentItem item = fragment.mAdapter.mRecentItems.get(i);
            // Items of type 1 are date headers and are read from their tv_date view; every other
            // item is a file and is named by its documentInfo.
            rows.add(item.type == 1 ? ((TextView) row(fragment.mRecyclerView, i).findViewById(R.id.tv_date)).getText().toString()
                    : item.documentInfo.displayName);
        }
        // Each header comes before its files and the newer group comes first; secret.txt is
        // missing, and the hidden folder alone explains its absence.
        assertEquals("[Today, today.txt, 3 days ago, old.txt]", rows.toString());
        assertEquals("Recent", activity.mToolbar.getTitle().toString());

        final Intent view = new Intent(Intent.ACTION_VIEW);
        // Index 1 is today.txt, the first file row in the list asserted above.
        view.setDataAndType(fragment.mAdapter.mRecentItems.get(1).documentInfo.derivedUri, "text/plain");
        final ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer.app";
        viewer.activityInfo.name = "viewer.app.ViewActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        // Clicking the tile at position 1 must start the registered viewer with that same uri.
        row(fragment.mRecyclerView, 1).performClick();
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
