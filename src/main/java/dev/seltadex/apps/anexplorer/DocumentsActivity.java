/*
 * Drives the file browser: RootsFragment fills the roots container, onRootPicked clears mStack and
 * pushes the root's top document, and each folder picked is pushed and shown by
 * ImageAndVideoFragment for mRoot and mStack.peek(). Back pops one level until only the root's top
 * directory is left. mRoot, mStack and the SAF request flag are saved in onSaveInstanceState and
 * read back in onCreate, while the fragment manager brings back the fragments itself. Picked files
 * go to the image viewer, the unpacker or another app. The fragments reach mState and the card
 * permission check through the BaseActivity methods.
 */
package dev.seltadex.apps.anexplorer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvelix.common.ad.AdController;
import com.welvelix.common.ad.SplashActivity;
import com.welvelix.common.util.DebugUtils;

import dev.seltadex.apps.anexplorer.common.DialogBuilder;
import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.fragment.ImageAndVideoFragment;
import dev.seltadex.apps.anexplorer.fragment.RecentFragment;
import dev.seltadex.apps.anexplorer.fragment.RootsFragment;
import dev.seltadex.apps.anexplorer.misc.AsyncTask;
import dev.seltadex.apps.anexplorer.misc.MimePredicate;
import dev.seltadex.apps.anexplorer.misc.SAFManager;
import dev.seltadex.apps.anexplorer.misc.Utils;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.DocumentStack;
import dev.seltadex.apps.anexplorer.model.RootInfo;
import dev.seltadex.apps.anexplorer.setting.SettingsActivity;
import dev.seltadex.apps.anexplorer.ui.EzRateStarsDialogFragment;
import dev.seltadex.apps.anexplorer.ui.RecycleBinDialogBuilder;
import dev.seltadex.apps.anexplorer.ui.SortByDialogFragment;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * The main screen: the roots in a drawer and the directory of the picked root, walked into folder
 * by folder. It opens the primary storage at a cold start (or the directory a VIEW intent names);
 * back goes up a folder, then leaves.
 */
public class DocumentsActivity extends BaseActivity {
    private static final String TAG = "DocumentsActivity";
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate; a change to
     * one side must be made on the other.
     */
    private static final String KEY_ROOT = "root";
    private static final String KEY_STACK = "stack";
    private static final String KEY_SAF_PERMISSION_REQUESTED = "saf_permission_requested";

    /**
     * The one State object the fragments get from getDisplayState; it is final, so every caller
     * sees the same instance and its changes.
     */
    public final State mState = new State();
    /**
     * The path of directories from the root's top down: size 1 is the root's top directory, and
     * updateTitle and onBackPressed treat anything larger as being inside a folder.
     */
    public final DocumentStack mStack = new DocumentStack();
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity, and
     * refresh's runnable runs there.
     */
    public final Handler mHandler = new Handler();
    public RootInfo mRoot;
    public Toolbar mToolbar;
    public DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;
    public boolean mActionMode;
    public boolean mSAFPermissionRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(SettingsActivity.getPrimaryColor());
        setSupportActionBar(mToolbar);
        setUpStatusBar();

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState makes the toggle's icon match whether the drawer is open right now, which
        // matters after recreation.
        mDrawerToggle.syncState();

        // The main screen manages files: every type shows, and the file actions are offered.
        mState.action = 6;

        // After recreation the fragment manager restores the roots and listing fragments itself,
        // so only the state is read back; adding them again would replace the restored ones.
        if (savedInstanceState != null) {
            mRoot = savedInstanceState.getParcelable(KEY_ROOT);
            final ArrayList<DocumentInfo> stack = savedInstanceState.getParcelableArrayList(KEY_STACK);
            if (stack != null) {
                mStack.addAll(stack);
            }
            mSAFPermissionRequested = savedInstanceState.getBoolean(KEY_SAF_PERMISSION_REQUESTED);
            updateTitle();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.container_roots, new RootsFragment()).commit();
            // Only a fresh start picks a root, taken from the launching intent.
            onRootPicked(getStartRoot(getIntent()));
        }
        com.welvelix.common.appupdate.UpdateController.getInstance().checkDaily(this);

        // Preload the exit ad; at a cold start the ads are inited later, once the remote config is ready
        final Context appContext = getApplicationContext();
        // The listener captures the application context, not the activity, so a listener left
        // queued in mInitListeners does not keep this screen.
        AdController.InitListener preloadExitAd = () -> AdController.getInstance().loadInterstitialAd(appContext, "AppExitInterstitial");
        if (AdController.getInstance().isInitialized()) {
            preloadExitAd.onInitialized();
        } else {
            AdController.getInstance().mInitListeners.add(preloadExitAd);
        }
        // The splash shows only on a fresh launch with ACTION_MAIN; recreation and VIEW intents
        // skip it. The extra passes the launcher icon.
        if (savedInstanceState == null && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            startActivity(new Intent(this, SplashActivity.class).putExtra("bottom_logo_res_id", R.mipmap.ic_launcher));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_ROOT, mRoot);
        outState.putParcelableArrayList(KEY_STACK, new ArrayList<>(mStack));
        outState.putBoolean(KEY_SAF_PERMISSION_REQUESTED, mSAFPermissionRequested);
    }

    /**
     * The root whose directory a VIEW intent names (AppBackup after a backup), else the primary
     * storage.
     */
    private RootInfo getStartRoot(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            final String docId = DocumentsContract.getDocumentId(intent.getData());
            for (RootInfo root : DocumentsApplication.getRootsCache(this).getRoots()) {
                // Both the authority and the root's top document id must match, so a uri naming a
                // folder below some root's top falls through to the primary root.
                if (root.authority.equals(intent.getData().getAuthority()) && docId.equals(root.documentId)) {
                    return root;
                }
            }
        }
        return DocumentsApplication.getRootsCache(this).getPrimaryRoot();
    }

    /**
     * Shows a root: Home and Recents get the newest documents, any other root its top directory.
     */
    public void onRootPicked(RootInfo root) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (root == null) {
            return;
        }
        mRoot = root;
        // The previous root's path is dropped; the new root starts from an empty stack.
        mStack.clear();
        // Home and Recents push nothing, so mStack stays empty and updateTitle shows the root's
        // title.
        if (root.isHome() || root.isRecents()) {
            RecentFragment.show(getSupportFragmentManager());
            updateTitle();
            return;
        }
        try {
            openDirectory(DocumentInfo.fromUri(getContentResolver(),
                    DebugUtils.buildDocumentUri(root.authority, root.documentId)));
        } catch (FileNotFoundException e) {
            // On failure nothing is pushed: mRoot is already the new root but mStack stays empty.
            Log.w(TAG, "Failed to open root " + root, e);
        }
    }

    private void openDirectory(DocumentInfo doc) {
        // Push before show: showDirectory reads mStack.peek(), so the reverse order would show the
        // previous folder.
        mStack.push(doc);
        showDirectory();
    }

    private void showDirectory() {
        ImageAndVideoFragment.showNormal(getSupportFragmentManager(), mRoot, mStack.peek(), 0);
        updateTitle();
    }

    private void updateTitle() {
        if (mRoot == null) {
            return;
        }
        // Example: on root Internal with the stack holding only its top, size 1 gives Internal;
        // after opening DCIM, size 2 gives DCIM. An empty stack also gives the root's title.
        setTitle(mStack.size() > 1 ? mStack.peek().displayName : mRoot.title);
    }

    /**
     * A folder opens inside; any other file goes to the apps that view its type.
     */
    @Override
    public void onDocumentPicked(DocumentInfo doc) {
        if (doc.isDirectory()) {
            openDirectory(doc);
            return;
        }
        if (MimePredicate.mimeMatches("image/*", doc.mimeType)) {
            // Images open in the viewer, among the other images of their folder.
            final Bundle bundle = new Bundle();
            bundle.putParcelable("intent_key_root", mRoot);
            // A document with a local path is sent as a file uri, otherwise as its derivedUri; the
            // root and the listing's current sort order go along as extras.
            startActivity(new Intent(this, ImageBrowserActivity.class)
                    .setData(doc.path != null ? Uri.fromFile(new File(doc.path)) : doc.derivedUri)
                    .putExtra("intent_key_bundle", bundle)
                    .putExtra("intent_key_sort_order", mState.derivedSortOrder));
            return;
        }
        // An archive is extracted beside itself.
        if (MimePredicate.mimeMatches(MimePredicate.COMPRESSED_MIMES, doc.mimeType)) {
            startActivity(new Intent(this, UncompressActivity.class).setData(doc.derivedUri));
            return;
        }
        // Everything else goes to other apps with a read grant on the uri; isIntentAvailable is
        // checked first so an unhandled type shows an error instead of startActivity throwing.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(doc.derivedUri, doc.mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Utils.isIntentAvailable(this, intent)) {
            startActivity(intent);
        } else {
            Utils.showError(this, R.string.no_app_to_open);
        }
    }

    @Override
    public void onBackPressed() {
        // Order of back: close the drawer, else go up one folder, else leave; size > 1 keeps the
        // root's top directory from being popped.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mStack.size() > 1) {
            mStack.pop();
            showDirectory();
        } else {
            ExitingActivity.start(this);
            super.onBackPressed();
        }
    }

    /**
     * Reloads the shown directory after the delay, once an operation has changed it.
     */
    public void refresh(int delay) {
        // The fragment is looked up when the runnable runs, not when it is posted, so it reloads
        // whatever listing is current by then; with no such fragment present nothing happens.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Fragment fragment = ImageAndVideoFragment.get(getSupportFragmentManager());
                if (fragment instanceof ImageAndVideoFragment) {
                    ((ImageAndVideoFragment) fragment).reload();
                }
            }
        }, delay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.documents_ops, menu);
        getMenuInflater().inflate(R.menu.documents_about, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sort shows only while a directory listing is present, and emptying the bin only while
        // the recycle-bin root is open; updateActionItems re-runs this through
        // invalidateOptionsMenu.
        menu.findItem(R.id.menu_sort).setVisible(ImageAndVideoFragment.get(getSupportFragmentManager()) instanceof ImageAndVideoFragment);
        menu.findItem(R.id.menu_empty_recycle_bin).setVisible(mRoot != null && mRoot.isRecycleBin());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort:
                showSortDialog();
                return true;
            case R.id.menu_empty_recycle_bin:
                emptyRecycleBin();
                return true;
            case R.id.menu_rate:
                new EzRateStarsDialogFragment().show(getSupportFragmentManager(), "EzRateStarsDialogFragment");
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens on the directory's order; the order picked reorders the listing and is saved for
     * the directory.
     */
    private void showSortDialog() {
        // The dialog opens on derivedSortOrder but the pick is written to userSortOrder; if the
        // listing is gone when the pick arrives, the pick is dropped.
        final SortByDialogFragment dialog = SortByDialogFragment.newInstance(mState.derivedSortOrder);
        dialog.setOnSortByListener(new SortByDialogFragment.OnSortByListener() {
            @Override
            public void onSortBy(int sortState) {
                final Fragment fragment = ImageAndVideoFragment.get(getSupportFragmentManager());
                if (fragment instanceof ImageAndVideoFragment) {
                    mState.userSortOrder = sortState;
                    ((ImageAndVideoFragment) fragment).onUserSortOrderChanged();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "SortByDialogFragment");
    }

    /**
     * Asks, with the bin's file count and size, then deletes everything in the bin for good.
     */
    private void emptyRecycleBin() {
        // The children of mStack.getLast() are copied into a list now, so the dialog counts and
        // the task deletes the same snapshot; files arriving later are kept.
        final ArrayList<DocumentInfo> docs = new ArrayList<>(FEUtil.getChildDocumentInfos(this, mStack.getLast()));
        final RecycleBinDialogBuilder builder = new RecycleBinDialogBuilder(this, docs, getString(R.string.empty_recycle_bin_title));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                final DialogBuilder progress = new DialogBuilder(DocumentsActivity.this).setMessage(R.string.deleting_files).setCancelable(false);
                // A non-cancelable, indeterminate progress dialog stays up until the task ends.
                progress.mIndeterminate = true;
                final Dialog dialog = progress.create();
                dialog.show();
                // Deletion runs off the main thread, one document at a time by derivedUri.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        for (DocumentInfo doc : docs) {
                            DebugUtils.deleteDocument(getContentResolver(), doc.derivedUri);
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        // The screen may have finished while deleting; the dialog is dismissed and
                        // the listing reloaded at once only if it is still alive.
                        if (Utils.isActivityAlive(DocumentsActivity.this)) {
                            dialog.dismiss();
                            refresh(0);
                        }
                    }
                }.executeOnExecutor(AsyncTask.sDefaultExecutor);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.showDialog();
    }

    public boolean getSAFPermissionRequested() {
        return mSAFPermissionRequested;
    }

    public void setSAFPermissionRequested(boolean requested) {
        mSAFPermissionRequested = requested;
    }

    @Override
    public State getDisplayState() {
        return mState;
    }

    @Override
    public boolean getActionMode() {
        return mActionMode;
    }

    @Override
    public void setActionMode(boolean actionMode) {
        mActionMode = actionMode;
    }

    @Override
    public void setUpStatusBar() {
        setUpDefaultStatusBar();
    }

    @Override
    public void updateActionItems(RecyclerView list) {
        // The list is ignored; the whole options menu is rebuilt.
        invalidateOptionsMenu();
    }

    /**
     * A write on a secondary storage that needs the card's permission is not an error: the
     * permission is asked for instead.
     */
    @Override
    public boolean isSAFIssue(String docId) {
        // When an issue is found the permission request is started here, on every such call, with
        // mRoot and the shown directory.
        final boolean issue = DocumentsApplication.getSAFManager(this).needToRequestWritePermission(docId);
        if (issue) {
            SAFManager.takeCardUriPermission(this, mRoot, mStack.peek());
        }
        return issue;
    }

    /**
     * The main screen has no info pane: details open as a dialog.
     */
    @Override
    public void setInfoDrawerOpen(boolean open) {
    }

    @Override
    public boolean isShowAsDialog() {
        return true;
    }
}
