/*
 * Shares files into the app through SEND and SEND_MULTIPLE intents and checks where they end up.
 * start resolves an intent the way the system does and brings up the activity. chooser waits until
 * the ChooseDirectoryFragment has a listing. open and rowNamed walk its rows by title, and
 * createFolder makes a folder through its name dialog. Each test picks a folder, presses OK and
 * then waits for the activity to finish; the saved files on disk and the last toast are the
 * results. Two tests hold the async copy in a list so that a recreation can happen mid-operation.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.fragment.CommonCreateDirectoryFragment;
import dev.seltadex.apps.anexplorer.misc.SAFManager;
import dev.seltadex.apps.anexplorer.model.RootInfo;
import dev.seltadex.apps.anexplorer.ui.ChooseDirectoryFragment;
import es.fileexplorer.filebrowser.ezfilemanager.R;

import static android.os.Looper.getMainLooper;
import static dev.seltadex.apps.anexplorer.CardTesting.lock;
import static dev.seltadex.apps.anexplorer.CardTesting.treeUri;
import static dev.seltadex.apps.anexplorer.ScreenTesting.clearFileProviderRoots;
import static dev.seltadex.apps.anexplorer.ScreenTesting.makeFile;
import static dev.seltadex.apps.anexplorer.ScreenTesting.row;
import static dev.seltadex.apps.anexplorer.ScreenTesting.scrollAway;
import static dev.seltadex.apps.anexplorer.ScreenTesting.storage;
import static dev.seltadex.apps.anexplorer.ScreenTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing files into the app from another app: the SEND / SEND_MULTIPLE intents resolve to
 * SaveToEZActivity, the folder is picked in ChooseDirectoryFragment and the files are copied there.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveToEZTest {
    /**
     * The application context: every test builds intents, URIs and expected strings from it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A device has a MediaStore provider; Robolectric has none, so the stand-in answers for it.
        Robolectric.buildContentProvider(es.fileexplorer.standin.MediaStoreProvider.class).create("media");
        // It runs before each test and again in tearDown, so the state is reset on both sides of a
        // test.
        clearFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        clearFileProviderRoots();
    }

    /** Starts the activity the intent resolves to, as the system does for a share. */
    static Activity start(Context context, Intent intent) {
        // The intent is not started by class name: the package manager picks the activity, so this
        // checks the manifest's intent filters too. A null match throws here.
        final String className = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            // setup() takes the activity through create, start and resume, so the chooser can
            // already be on screen when this returns.
            return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A resolved class that can't be loaded fails the test instead of making every test
            // declare the checked exception.
            throw new AssertionError(e);
        }
    }

    private static ChooseDirectoryFragment chooser(FragmentActivity activity) {
        waitFor("the chooser", () -> activity.getSupportFragmentManager().findFragmentByTag("ChooseDirectoryFragment") != null);
        final ChooseDirectoryFragment fragment = (ChooseDirectoryFragment) activity.getSupportFragmentManager().findFragmentByTag("ChooseDirectoryFragment");
        // The fragment is usable only once it accepts clicks and its adapter has a cursor; before
        // that the rows may be empty.
        waitFor("the folder listing", () -> fragment.mIsClickable && fragment.mDocumentsAdapter.mCursor != null);
        return fragment;
    }

    /** Clicks the row showing this name and, for a folder, waits for its listing. */
    private static void open(ChooseDirectoryFragment fragment, String name) {
        rowNamed(fragment, name).performClick();
        // Waits only for the clickable flag; for a row that loads nothing, this returns as soon as
        // the flag is already set.
        waitFor("the listing of " + name, () -> fragment.mIsClickable);
    }

    private static View rowNamed(ChooseDirectoryFragment fragment, String name) {
        // Scans every adapter position and matches the title text exactly; the first matching row
        // wins.
        for (int i = 0; i < fragment.mRecyclerView.getAdapter().getItemCount(); i++) {
            final View row = row(fragment.mRecyclerView, i);
            if (name.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No row " + name);
    }

    private static void waitForFinish(Activity activity) {
        waitFor("the activity to close", activity::isFinishing);
    }

    private Uri mediaUri(File file) {
        // Looks up the photo's row in the images table by its file path and builds a content URI
        // from its id, as a gallery would share it.
        try (Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{file.getAbsolutePath()}, null)) {
            // The result of moveToFirst is ignored; a file that isn't indexed makes getString
            // throw instead of giving a URI.
            cursor.moveToFirst();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        }
    }

    /** A content uri of another app's kind, which has no file path. */
    static Uri fileProviderUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "es.fileexplorer.filebrowser.ezfilemanager.core.fileProvider", file);
    }

    @Test
    public void oneSharedPhotoIsCopiedIntoTheChosenFolder() throws Exception {
        final File photo = makeFile(new File(storage(), "DCIM"), "photo.jpg");
        // Seven folders make the list long enough that scrolling reuses row views, which the
        // Target check below relies on.
        for (String name : new String[]{"Target", "Music", "Movies", "Notes", "Podcasts", "Books", "Games"}) {
            new File(storage(), name).mkdirs();
        }
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, mediaUri(photo));
        final FragmentActivity activity = (FragmentActivity) start(mContext, intent);
        assertTrue(activity instanceof SaveToEZActivity);

        final ChooseDirectoryFragment chooser = chooser(activity);
        // Scrolled while Target loads, its row's view shows other folders; Target stays picked.
        final View target = rowNamed(chooser, "Target");
        target.performClick();
        // Scrolling right after the click reuses Target's row view for other folders while the
        // listing loads; the path check shows the pick still held.
        scrollAway(chooser.mRecyclerView, chooser.mRecyclerView.getChildAdapterPosition(target));
        waitFor("the listing of Target", () -> chooser.mIsClickable);
        // The short path shows the full path of the opened folder.
        assertEquals(new File(storage(), "Target").getPath(), chooser.mShortPathTextView.getText().toString());
        // OK shows within the default small screen
        assertTrue(chooser.mOkTextView.getGlobalVisibleRect(new android.graphics.Rect()));
        chooser.mOkTextView.performClick();
        waitForFinish(activity);

        // makeFile writes each file's name as its content, so matching bytes show that the whole
        // file was copied.
        assertEquals("photo.jpg", new String(Files.readAllBytes(new File(storage(), "Target/photo.jpg").toPath())));
        assertEquals(mContext.getString(R.string.save_sucessfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoSharedFilesGoIntoAFolderMadeInTheChooser() throws Exception {
        final File a = makeFile(new File(storage(), "Download"), "a.txt");
        final File b = makeFile(new File(storage(), "Download"), "b.txt");
        // One from another app's FileProvider (streamed), one a document of this app's provider.
        final Uri own = DocumentsContract.buildDocumentUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY, FEUtil.getDocIdForFile(mContext, b));
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(fileProviderUri(mContext, a), own)));
        final FragmentActivity activity = (FragmentActivity) start(mContext, intent);
        final ChooseDirectoryFragment chooser = chooser(activity);

        // A blank name makes nothing and says so; a name makes the folder and opens it.
        createFolder(activity, chooser, " ");
        // A name that is only a space makes no folder: the create_error toast shows and the
        // chooser stays in the storage.
        assertEquals(mContext.getString(R.string.create_error), ShadowToast.getTextOfLatestToast());
        assertEquals(storage().getPath(), chooser.mCurrentDocumentInfo.path);
        createFolder(activity, chooser, "Shared");
        assertTrue(new File(storage(), "Shared").isDirectory());
        assertEquals("Shared", chooser.mCurrentDocumentInfo.displayName);
        // The new folder is opened at once and, being empty, shows the empty view.
        assertEquals(View.VISIBLE, chooser.mEmptyView.getVisibility());

        chooser.mOkTextView.performClick();
        waitForFinish(activity);
        // Both URI kinds arrive with the same content, whether read from the FileProvider stream
        // or from the app's own document.
        assertEquals("a.txt", new String(Files.readAllBytes(new File(storage(), "Shared/a.txt").toPath())));
        assertEquals("b.txt", new String(Files.readAllBytes(new File(storage(), "Shared/b.txt").toPath())));
        assertEquals(mContext.getString(R.string.save_sucessfully), ShadowToast.getTextOfLatestToast());
    }

    private static void createFolder(FragmentActivity activity, ChooseDirectoryFragment chooser, String name) {
        chooser.mCreateFolderImageView.performClick();
        // Clicking create only posts the dialog fragment, so the test waits for its tag before
        // reaching into its dialog.
        waitFor("the name dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("CommonCreateDirectoryFragment") != null);
        final CommonCreateDirectoryFragment fragment = (CommonCreateDirectoryFragment) activity.getSupportFragmentManager().findFragmentByTag("CommonCreateDirectoryFragment");
        final Dialog dialog = fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.et_folder_name)).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling and then waiting lets the create and the new listing finish before the caller
        // checks the current folder.
        shadowOf(getMainLooper()).idle();
        waitFor("the listing", () -> chooser.mIsClickable);
    }

    @Test
    @Config(shadows = CardTesting.ShadowCardContext.class)
    public void theChooserOutlivesTheCardsPermissionScreenAndTheCopyATurnOfTheScreen() throws Exception {
        final File photo = makeFile(new File(storage(), "DCIM"), "photo.jpg");
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, mediaUri(photo));
        final ActivityController<SaveToEZActivity> controller = Robolectric.buildActivity(SaveToEZActivity.class, intent).setup();
        // The controller is kept so the activity can be recreated twice below; each time the
        // chooser is fetched again from the new activity.
        final ChooseDirectoryFragment chooser = chooser(controller.get());
        lock(true);
        try {
            // On the card, create folder first asks for its folder on a screen that pauses this
            // one; the screen turns meanwhile.
            chooser.mBackImageView.performClick();
            // Back from the storage lists the roots; position 1 is expected to be the card, which
            // the wait confirms by its root id.
            row(chooser.mRecyclerView, 1).performClick();
            waitFor("the card's listing", () -> chooser.mIsClickable && CardTesting.ROOT_ID.equals(chooser.mCurrentDocumentInfo.documentId));
            chooser.mCreateFolderImageView.performClick();
            // Create folder on the card needs access first, so it asks for a result; the request
            // code shows which request was sent.
            final ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
            assertEquals(SAFManager.ADD_STORAGE_REQUEST_CODE, request.requestCode);
            controller.recreate();
            // The result reaches the recreated activity, not the one that asked for it, so the
            // request must survive the recreation.
            shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(treeUri()));
        } finally {
            lock(false);
        }

        // Back at the chooser, OK saves into the storage; the screen turns while the copy runs.
        final List<Runnable> held = new ArrayList<>();
        // From here, the copy task is queued in held and not run, so OK starts the save but the
        // copy waits.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // chooser is called again because the recreation replaced the fragment the earlier
        // reference points to.
        chooser(controller.get()).mOkTextView.performClick();
        controller.recreate();
        // The held copy runs only after the second recreation, so it must finish and close the new
        // activity.
        held.forEach(Runnable::run);
        waitForFinish(controller.get());
        // The file ends up in the storage's own folder, where the chooser stood when OK was
        // pressed.
        assertEquals("photo.jpg", new String(Files.readAllBytes(new File(storage(), "photo.jpg").toPath())));
        assertEquals(mContext.getString(R.string.save_sucessfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedFileIsToldAndTheOthersAreStillSaved() throws Exception {
        final File a = makeFile(new File(storage(), "Download"), "a.txt");
        // The URI names a file that was never made, so opening its stream fails.
        final Uri missing = fileProviderUri(mContext, new File(storage(), "Download/gone.txt"));
        new File(storage(), "Target").mkdirs();
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(missing, fileProviderUri(mContext, a))));
        final FragmentActivity activity = (FragmentActivity) start(mContext, intent);
        final ChooseDirectoryFragment chooser = chooser(activity);
        open(chooser, "Target");
        chooser.mOkTextView.performClick();
        waitForFinish(activity);

        // A single failure turns the final toast into the unsuccessful one, even though a.txt was
        // saved.
        assertEquals(mContext.getString(R.string.save_unsucessfully), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(new File(storage(), "Target").list()));
    }

    @Test
    public void backWalksUpToTheRootsAndCancelClosesWithoutSaving() throws Exception {
        final File photo = makeFile(new File(storage(), "DCIM"), "photo.jpg");
        makeFile(new File(storage(), "Target"), "old.txt");
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, mediaUri(photo));
        final FragmentActivity activity = (FragmentActivity) start(mContext, intent);
        final ChooseDirectoryFragment chooser = chooser(activity);

        open(chooser, "Target");
        chooser.mBackImageView.performClick();
        waitFor("the storage listing", () -> chooser.mIsClickable);
        assertEquals(storage().getPath(), chooser.mCurrentDocumentInfo.path);
        // Past the storage's own folder the roots are listed, without OK.
        chooser.mBackImageView.performClick();
        assertEquals(View.GONE, chooser.mOkTextView.getVisibility());
        open(chooser, mContext.getString(R.string.root_internal_storage));
        assertEquals(View.VISIBLE, chooser.mOkTextView.getVisibility());

        // Clearing earlier toasts makes the null check below show that cancel itself shows none.
        ShadowToast.reset();
        chooser.getView().findViewById(R.id.tv_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Target still holds only old.txt, so cancel copied nothing.
        assertEquals(1, new File(storage(), "Target").list().length);
    }

    @Test
    public void anIntentWithNothingToSaveClosesAtOnce() {
        // SEND with no EXTRA_STREAM has nothing to save, and the activity finishes during setup.
        final Activity send = start(mContext, new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertTrue(send instanceof SaveToEZActivity && send.isFinishing());
        final Activity sendMultiple = start(mContext, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>()));
        assertTrue(sendMultiple instanceof SaveToEZActivity && sendMultiple.isFinishing());
        assertNull(((FragmentActivity) sendMultiple).getSupportFragmentManager().findFragmentByTag("ChooseDirectoryFragment"));

        // UncompressActivity, given VIEW without data, finishes as well.
        final Activity view = Robolectric.buildActivity(UncompressActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(view.isFinishing());
    }
}
