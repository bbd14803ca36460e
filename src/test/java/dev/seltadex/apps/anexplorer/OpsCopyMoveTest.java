/*
 * Copies, then moves, two files from a folder into one the copy/move dialog picks, checking that
 * clashing names get numbered copies. The same steps run three times. Each time the rows are
 * selected, a bar action opens the dialog, OpsTesting.chooseAndConfirm enters the target and
 * confirms, and the result shows up as a toast and on disk. In between, the target is locked with
 * chattr so a second copy has to fail; the finally block unlocks it, and the move depends on that.
 */
package dev.seltadex.apps.anexplorer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;

import static dev.seltadex.apps.anexplorer.OpsTesting.action;
import static dev.seltadex.apps.anexplorer.OpsTesting.chooseAndConfirm;
import static dev.seltadex.apps.anexplorer.OpsTesting.select;
import static dev.seltadex.apps.anexplorer.OpsTesting.sorted;
import static dev.seltadex.apps.anexplorer.ScreenTesting.launch;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.open;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitForDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OpsCopyMoveTest {

    @Test
    public void copyAndMoveToAFolderTheDialogPicks() throws Exception {
        final File source = new File(storage(), "Src");
        final File target = new File(storage(), "Dst");
        makeFile(source, "a.txt");
        makeFile(source, "b.txt");
        // Dst already holds a.txt, so every a.txt that arrives there must take a free numbered
        // name instead of overwriting.
        makeFile(target, "a.txt");
        // Enough folders that the dialog's row views are reused while it scrolls.
        for (String name : new String[]{"Music", "Movies", "Notes", "Podcasts"}) {
            new File(storage(), name).mkdirs();
        }
        final ActivityController<DocumentsActivity> controller = launch();
        final DocumentsActivity activity = controller.get();
        open(waitForDirectory(activity, "primary"), "Src");
        final ImageAndVideoFragment fragment = waitForDirectory(activity, "Src");

        // A name taken in the target gets a free one; the copy goes on while the user is away.
        select(fragment, "a.txt", "b.txt");
        // The id is only checked indirectly: chooseAndConfirm asserts the dialog title "Copy to",
        // so a wrong id fails there.
        action(fragment, 14);
        final List<Runnable> held = new ArrayList<>();
        // From here the async tasks are queued in held instead of run, so the copy is still
        // pending while the activity pauses and resumes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        chooseAndConfirm(activity, "Copy to", "Dst");
        controller.pause().resume();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The copy runs only now, after the activity came back; the toast and the missing progress
        // dialog show that it finished on the resumed screen.
        held.forEach(Runnable::run);
        waitFor("the copy", () -> "Copied".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment"));
        // a.txt was taken, so the copied one became a(0).txt. Sorting puts it first because '('
        // sorts before '.' in string order.
        assertEquals("[a(0).txt, a.txt, b.txt]", sorted(target));
        assertEquals("[a.txt, b.txt]", sorted(source));

        // A folder the app can't write, not a card's, refuses the copy (chattr: the tests run as root).
        assertEquals(0, new ProcessBuilder("chattr", "+i", target.getPath()).start().waitFor());
        try {
            select(fragment, "a.txt");
            action(fragment, 14);
            chooseAndConfirm(activity, "Copy to", "Dst");
            waitFor("the refusal", () -> "Failed to copy".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The flag is cleared even if the wait fails, because the move below writes into Dst.
            new ProcessBuilder("chattr", "-i", target.getPath()).start().waitFor();
        }

        select(fragment, "a.txt", "b.txt");
        action(fragment, 15);
        chooseAndConfirm(activity, "Move to", "Dst");
        waitFor("the move", () -> "Moved".equals(ShadowToast.getTextOfLatestToast()));
        // Worked trace: Dst held a(0).txt, a.txt and b.txt. The moved a.txt skips the taken a(0)
        // and becomes a(1).txt, and b.txt becomes b(0).txt.
        assertEquals("[a(0).txt, a(1).txt, a.txt, b(0).txt, b.txt]", sorted(target));
        // After the move Src has no files left, so the refreshed listing has zero rows.
        waitFor("the main screen's refresh", () -> fragment.mAdapter.getItemCount() == 0);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("FileOperationDialogFragment"));
    }
}
