/*
 * Shows the children of one folder from a storage root as a list or grid, with loading,
 * multi-selection and file actions. Setup in onActivityCreatedHacked reads the root, folder and
 * type arguments (as built by showNormal), builds the adapter and selection helper, and starts a
 * loader whose results are swapped into the adapter. The view hierarchy of each folder is kept in
 * the activity's display State under a per-folder key, so a later load can restore the scroll
 * position. Checking rows starts an action mode that fills a bottom bar with buttons, and a bar
 * button or a row's popup menu dispatches to the share, delete, rename, copy, move, compress and
 * backup helpers. Longer work runs in OperationTask behind a progress dialog, and a successful run
 * reloads the folder.
 */
package dev.seltadex.apps.anexplorer.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import com.welvelix.common.util.DebugUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.welvelix.common.util.AndroidUtils;

import dev.seltadex.apps.anexplorer.BaseActivity;
import dev.seltadex.apps.anexplorer.BaseActivity.State;
import dev.seltadex.apps.anexplorer.DocumentsActivity;
import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.common.BundleHacked;
import dev.seltadex.apps.anexplorer.common.DialogBuilder;
import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.common.MainConfigHost;
import dev.seltadex.apps.anexplorer.common.RecyclerFragment;
import dev.seltadex.apps.anexplorer.directory.DividerItemDecoration;
import dev.seltadex.apps.anexplorer.directory.DocumentsAdapter;
import dev.seltadex.apps.anexplorer.directory.FolderSizeAsyncTask;
import dev.seltadex.apps.anexplorer.directory.ImageAndVideoAdapter;
import dev.seltadex.apps.anexplorer.directory.MarginDecoration;
import dev.seltadex.apps.anexplorer.directory.MultiChoiceHelper;
import dev.seltadex.apps.anexplorer.fastscroller.vertical.VerticalRecyclerViewFastScroller;
import dev.seltadex.apps.anexplorer.loader.DirectoryLoader;
import dev.seltadex.apps.anexplorer.misc.AnalyticsManager;
import dev.seltadex.apps.anexplorer.misc.AsyncTask;
import dev.seltadex.apps.anexplorer.misc.EZFileUtils;
import dev.seltadex.apps.anexplorer.misc.IconHelper;
import dev.seltadex.apps.anexplorer.misc.MimePredicate;
import dev.seltadex.apps.anexplorer.misc.MimeTypes;
import dev.seltadex.apps.anexplorer.misc.RootsCache;
import dev.seltadex.apps.anexplorer.misc.SAFManager;
import dev.seltadex.apps.anexplorer.misc.Utils;
import dev.seltadex.apps.anexplorer.model.DirectoryResult;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;
import dev.seltadex.apps.anexplorer.provider.AppsProvider;
import dev.seltadex.apps.anexplorer.provider.ExplorerProvider;
import dev.seltadex.apps.anexplorer.provider.RecentsProvider;
import dev.seltadex.apps.anexplorer.setting.SettingsActivity;
import dev.seltadex.apps.anexplorer.ui.BottomBar;
import dev.seltadex.apps.anexplorer.ui.CompatTextView;
import dev.seltadex.apps.anexplorer.ui.DeleteConfirmDialogBuilder;
import dev.seltadex.apps.anexplorer.ui.FileOperationDialogFragment;
import dev.seltadex.apps.anexplorer.ui.MaterialProgressBar;
import dev.seltadex.apps.anexplorer.ui.RecyclerViewPlus;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements OnMenuItemClickListener so that, on watches, the selection helper can hand menu item
 * clicks to this fragment; see the wiring in onActivityCreatedHacked.
 */
public class ImageAndVideoFragment extends RecyclerFragment implements MenuItem.OnMenuItemClickListener {

    /**
     * Values for mFileType, chosen during setup from whether the root is an image root.
     */
    private static final int FILE_TYPE_IMAGE = 1;
    private static final int FILE_TYPE_SPECIAL = 2;

    /**
     * Root and folder taken from the fragment arguments; mDoc is the folder whose children the
     * loader lists, and compress operations use it as their target.
     */
    public RootInfo mRoot;
    public DocumentInfo mDoc;
    /**
     * Loader type passed to DirectoryLoader and reported to the adapter; the default is
     * overwritten from the "type" argument during setup.
     */
    public int mType = 1;
    public int mFileType = FILE_TYPE_IMAGE;
    /**
     * Sort order and hidden-files setting last applied by updateDisplayState; a change in the
     * hidden-files setting between two calls makes that method reload the folder.
     */
    public int mLastSortOrder = 0;
    public boolean mLastShowHiddenFiles = false;
    /**
     * Copied from the folder's isGridTitlesHidden() during setup and handed to the adapter through
     * hideGridTiles().
     */
    public boolean mHideGridTitles = false;

    public ImageAndVideoAdapter mAdapter;
    public MultiChoiceHelper mMultiChoiceHelper;
    /**
     * Current action mode, stored in onPrepareActionMode and finished by most bottom bar clicks.
     */
    public ActionMode mActionMode;

    public IconHelper mIconHelper;
    /**
     * Built in onActivityCreatedHacked; every restartLoader call in this class passes these
     * callbacks with loader id 27, so each restart replaces the running load.
     */
    public LoaderManager.LoaderCallbacks<DirectoryResult> mCallbacks;

    /**
     * The loader most recently created by onCreateLoader.
     */
    public DirectoryLoader mDirectoryLoader;

    public MaterialProgressBar mProgressBar;
    public CompatTextView mEmptyView;
    public VerticalRecyclerViewFastScroller mFastScroller;
    /**
     * Key under which this folder's view hierarchy is stored in the display State's dirState map,
     * built by buildStateKey.
     */
    public String mStateKey;

    public BottomBar mBottomBar;
    /**
     * True for rooted or USB storage; when true, the compress, uncompress and bookmark popup items
     * and the compress bar button are hidden.
     */
    public boolean isOperationSupported;

    /**
     * Gives the adapter live access to this fragment's fields, so values assigned after the
     * adapter is built, such as mType and mHideGridTitles, are still seen.
     */
    public final DocumentsAdapter.Environment mAdapterEnv = new AdapterEnvironment();

    /**
     * Set in onCreateView and used as the context for icons and item decorations.
     */
    public BaseActivity mActivity;

    /**
     * Returns whatever fragment sits in the directory container, which may be of another class, so
     * callers must check its type before casting.
     */
    public static Fragment get(FragmentManager fm) {
        return fm.findFragmentById(R.id.container_directory);
    }

    /**
     * Builds the argument bundle that setup reads, type 1 with the given root and doc, and
     * replaces the directory container with a new instance.
     */
    public static void showNormal(FragmentManager fm, RootInfo root, DocumentInfo doc, int anim) {
        final Bundle args = new Bundle();
        args.putInt("type", 1);
        args.putParcelable("root", root);
        args.putParcelable("doc", doc);
        args.putString("query", null);

        final FragmentTransaction ft = fm.beginTransaction();
        final ImageAndVideoFragment fragment = new ImageAndVideoFragment();
        fragment.setArguments(args);
        ft.replace(R.id.container_directory, fragment, null);
        // commitAllowingStateLoss lets the switch run even after the activity has saved its state,
        // at the cost of the transaction being lost if the activity is then recreated.
        ft.commitAllowingStateLoss();

    }

    /**
     * Answers true to the base class; this class keeps its selection state through the
     * BundleHacked callbacks onSaveInstanceStateHacked and onActivityCreatedHacked.
     */
    @Override
    public boolean useHackedSavedInstance() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached for setup and AdapterEnvironment; the cast requires the host to be a
        // BaseActivity.
        mActivity = (BaseActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        return view;
    }

    @Override
    public void onActivityCreatedHacked(final BundleHacked savedInstanceState) {
        final DocumentsActivity activity = (DocumentsActivity) getActivity();
        if (activity == null) {
            return;
        }
        final State state = getDisplayState();
        if (state == null){
            return;
        }

        mRoot = getArguments().getParcelable("root");
        mDoc = getArguments().getParcelable("doc");

        // Image roots get FILE_TYPE_IMAGE and all other roots get FILE_TYPE_SPECIAL.
        mFileType = mRoot.isImages() ? FILE_TYPE_IMAGE : FILE_TYPE_SPECIAL;
        // The SAF card permission request is made at most once per activity: the flag is set
        // before asking, so later instances of this fragment skip it. It applies only to secondary
        // storage in action 6 when the folder does not support writing.
        if(mRoot != null && mRoot.isSecondaryStorage() && state.action == 6
                && mDoc != null && !mDoc.isWriteSupported() && !activity.getSAFPermissionRequested()) {
            activity.setSAFPermissionRequested(true);
            SAFManager.takeCardUriPermission(activity, mRoot, mDoc);
        }

        // Read by showPopupMenu and onPrepareActionMode to hide archive, bookmark and compress
        // actions on these storage kinds.
        isOperationSupported = mRoot != null && (mRoot.isRootedStorage() || mRoot.isUsbStorage());

        // updateDisplayState later sets this helper's view mode and thumbnail flag from the
        // display State.
        mIconHelper = new IconHelper(mActivity, 2);

        final Context context = getContext();
        // The recommendation header is shown only for the images_root folder, when a stored config
        // flag is unset (false by default here) and one particular gallery package is not
        // installed.
        boolean showGalleryRecommendation = !MainConfigHost.gConfigProxy.getValue(context, "never_recommend_to_us_ez_gallery", false) &&
                "images_root".equals(mDoc.documentId) &&
                !AndroidUtils.isAppInstalled(context, "gallery.quickpic.photos.album.photoeditor.fotos");

        mAdapter = new ImageAndVideoAdapter(mItemListener, mAdapterEnv, showGalleryRecommendation);
        // Header button clicks go to an implementation that overrides nothing.
        mAdapter.mHeaderButtonClickListener = new ImageAndVideoAdapter.HeaderButtonClickListener() {};

        // The selection helper owns the checked state; mMultiListener receives its action mode and
        // check-change callbacks.
        mMultiChoiceHelper = new MultiChoiceHelper(mActivity, mAdapter);
        mMultiChoiceHelper.setMultiChoiceModeListener(mMultiListener);
        // On watches, menu item clicks from the helper reach onMenuItemClick, which forwards them
        // to handleMenuAction.
        if(DocumentsApplication.isWatch){
            mMultiChoiceHelper.menuItemClickListener = this;
        }
        // Brings back the checked rows saved under key_adapter by onSaveInstanceStateHacked.
        if (savedInstanceState != null) {
            mMultiChoiceHelper.onRestoreInstanceState((Parcelable) savedInstanceState.mObjectMap.get("key_adapter"));
        }

        // Read after the adapter exists; the adapter gets it back through
        // AdapterEnvironment.getType().
        mType = getArguments().getInt("type");
        mStateKey = buildStateKey(mRoot,mDoc);
        // A missing folder counts as showing grid titles.
        mHideGridTitles = mDoc != null && mDoc.isGridTitlesHidden();

        mCallbacks = new LoaderManager.LoaderCallbacks<DirectoryResult>() {

            @Override
            public Loader<DirectoryResult> onCreateLoader(int id, Bundle args) {
                setListShown(false);
                Uri contentsUri = DebugUtils.buildChildDocumentsUri(mDoc.authority, mDoc.documentId);
                // For action 5 the child documents URI is switched to manage mode before loading.
                if (state.action == 5) {
                    contentsUri = DebugUtils.setManageMode(contentsUri);
                }
                mDirectoryLoader = new DirectoryLoader(activity, mType, mRoot, mDoc, contentsUri);
                return mDirectoryLoader;
            }

            @Override
            public void onLoadFinished(Loader<DirectoryResult> loader, DirectoryResult result) {
                // Results that arrive after the fragment is detached are dropped.
                if (!isAdded())
                    return;

                // After a restore, the current hierarchy is stored under mStateKey first, so the
                // removal further down finds an entry.
                if (savedInstanceState != null) {
                    saveDisplayState();
                }
                if (mFastScroller != null) {
                    // The fast scroller is used only for more than 50 rows, and a null cursor
                    // counts as none; for example 51 rows enable it and 50 do not.
                    mFastScroller.setInUse(result.cursor != null && result.cursor.getCount() > 50);
                }
                mAdapter.swapResult(result);

                // A sort order of 0 from the loader leaves the display State's derived order
                // unchanged.
                if (result.sortOrder != 0) {
                    state.derivedSortOrder = result.sortOrder;
                }

                // The empty view is updated half a second later, and only if the fragment is still
                // attached by then.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded())
                                    updateEmptyView();
                            }
                        }, 500L);

                updateDisplayState();

                // The list animates in only when the fragment is resumed; otherwise it is shown
                // without animation.
                if (isResumed()) {
                    setListShown(true);
                } else {
                    setListShown(true, false);
                }
                if (DocumentsApplication.isWatch) {
                    ensureList();
                }
                // Records the order this load used before the restore check compares against it.
                mLastSortOrder = state.derivedSortOrder;

                // Restore the saved view hierarchy state of this directory, if any
                final State displayState = getDisplayState();
                if (displayState != null) {
                    // remove() makes saved state one-shot: the first load after saving consumes
                    // it, so later reloads do not jump back. With the ignoreState argument true
                    // the entry is still removed but not applied.
                    final SparseArray<Parcelable> container = displayState.dirState.remove(mStateKey);
                    if (container != null && !getArguments().getBoolean("ignoreState", false)) {
                        getView().restoreHierarchyState(container);
                    } else if (mLastSortOrder != displayState.derivedSortOrder) {
                        ensureList();
                        mRecyclerView.smoothScrollToPosition(0);
                    }
                }
                // On televisions the list takes focus after every load.
                if (DocumentsApplication.isTelevision) {
                    ensureList();
                    mRecyclerView.requestFocus();
                }
            }

            @Override
            public void onLoaderReset(Loader<DirectoryResult> loader) {
                // Passing null drops the adapter's reference to the reset loader's data.
                mAdapter.swapResult(null);
                if (DocumentsApplication.isWatch) {
                    ensureList();
                }
            }
        };
        // The adapter must be attached before reload() starts the loader, whose callbacks swap
        // results into it.
        setAdapter(mAdapter);
        setListShown(false);
        reload();

        // Needs mAdapter and mIconHelper from above and the views found in onViewCreated.
        updateDisplayState();
    }

    /**
     * Joins authority, root id and document id with semicolons, writing "null" for a missing root
     * or doc. Example: authority a, root id r and no doc give "a;r;null".
     */
    private static String buildStateKey(RootInfo root, DocumentInfo doc) {
        final String authority = root != null ? root.authority : "null";
        final String rootId = root != null ? root.rootId : "null";
        final String docId = doc != null ? doc.documentId : "null";
        return authority + ';' + rootId + ';' + docId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // ensureList() is called before each use of mRecyclerView in this class.
        ensureList();
        mProgressBar = view.findViewById(R.id.progressBar);
        mEmptyView = view.findViewById(android.R.id.empty);

        ensureList();
        final RecyclerView listView = mRecyclerView;
        // The recycler listener stops thumbnail and folder-size work for each row as it is
        // recycled.
        listView.setRecyclerListener(mRecycleListener);
        listView.setRecyclerListener(mRecycleListener);

        mFastScroller = view.findViewById(R.id.fast_scroller);
        // The fast scroller is optional in the layout; when present it also needs its own scroll
        // listener on the list to follow list movement.
        if(mFastScroller != null) {
            mFastScroller.setRecyclerView(listView);
            mFastScroller.setTimeout(1000L);
            listView.addOnScrollListener(mFastScroller.getOnScrollListener());
        }

        mBottomBar = view.findViewById(R.id.bottom_bar);
        mBottomBar.setShowMenuEntrance(true);
        // Each bar button id runs one action on the current selection.
        mBottomBar.setOnMenuClickListener(new BottomBar.OnMenuClickListener(){
            @Override
            public void onMenuClick(int buttonId) {
                // With nothing selected, the action mode and bar are closed and no action runs.
                ArrayList<DocumentInfo> docs = mAdapter.getSelectedItemDocumentInfos();
                if (docs.isEmpty()) {
                    if(mActionMode != null){
                        mActionMode .finish();
                    }
                    mBottomBar.hide();
                    return;
                }
                // Open, details and app info leave the action mode running; every other handled
                // button finishes it afterwards.
                boolean finishActionMode =true;
                switch (buttonId){
                    case 1:
                        // Cases that use docs.get(0) act only on the first selected document.
                        openDocument(docs.get(0));
                        finishActionMode =false;
                        break;
                    case 2:
                        // Button 2 passes toRecycleBin false to the move flow and button 3 passes
                        // true.
                        moveDocuments(docs, false);
                        break;
                    case 3:
                        moveDocuments(docs, true);
                        break;
                    case 4:
                        // Delete (4) and stop (12) both go through deleteFiles, which asks for
                        // confirmation before starting an OperationTask with the button id as its
                        // task id.
                        deleteDocument(docs, buttonId);
                        break;
                    case 5:
                        showRenameDialog(docs.get(0));
                        break;
                    case 6:
                    case 7:
                    case 9:
                        // Buttons 6, 7 and 9 start compress, uncompress or app backup at once in
                        // an OperationTask, with the recycle bin flag false.
                        new OperationTask(docs, buttonId, false)
                                .executeOnExecutor(AsyncTask.sDefaultExecutor);
                        break;
                    case 8:
                        shareDocuments(docs);
                        break;
                    case 10:
                        showDetails(docs.get(0));
                        finishActionMode =false;
                        break;
                    case 11:
                        bookmarkDocument(docs.get(0));
                        break;
                    case 12:
                        stopDocument(docs, buttonId);
                        break;
                    case 13:
                        // Opens the system app details screen for the package AppsProvider derives
                        // from the document id, only if some activity can handle it.
                        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + AppsProvider.getPackageForDocId(docs.get(0).documentId)));
                        if (Utils.isIntentAvailable(getActivity(), intent)) {
                            getActivity().startActivity(intent);
                        }
                        finishActionMode =false;
                        break;
                    case 14:
                        // Copy-to and move-to use modes 1 and 2 of showFileOperationDialog.
                        showFileOperationDialog(1, docs);
                        break;
                    case 15:
                        showFileOperationDialog(2, docs);
                        break;
                    default:
                        break;
                }
                // Finishing the mode also hides the bar here, and onDestroyActionMode hides it
                // too.
                if(mActionMode != null && finishActionMode){
                    mActionMode.finish();
                    mBottomBar.hide();
                }
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        handleMenuAction(item);
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause lets the next load of the same folder restore its scroll position
        // through mStateKey.
        saveDisplayState();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getActivity() != null) {
            // Restarting on every start reloads the folder whenever the fragment becomes visible
            // again and drops any earlier load with id 27.
            LoaderManager.getInstance(getActivity()).restartLoader(27, null, mCallbacks);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies display settings that may have changed while the fragment was paused.
        updateDisplayState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Selection is cleared, and thumbnail loads are stopped for rows still attached; rows
        // already recycled were handled by mRecycleListener.
        mMultiChoiceHelper.clearChoices();
        ensureList();
        final RecyclerView listView = mRecyclerView;
        final int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            cancelThumbnailTask(listView.getChildAt(i));
        }
    }

    @Override
    public void onSaveInstanceStateHacked(BundleHacked outState) {
        final Parcelable adapterState = mMultiChoiceHelper.onSaveInstanceState();
        // Stored under key_adapter, the key that onActivityCreatedHacked reads back.
        outState.mObjectMap.put("key_adapter", adapterState);
        super.onSaveInstanceStateHacked(outState);
    }

    /**
     * Captures the fragment's whole view hierarchy and stores it in the shared display State under
     * mStateKey, replacing any earlier entry; with no view or no attached activity nothing is
     * stored.
     */
    public void saveDisplayState() {
        if (getView() == null) {
            return;
        }
        final SparseArray<Parcelable> container = new SparseArray<>();
        getView().saveHierarchyState(container);

        final State state = getDisplayState();
        if (state == null){
            return;
        }
        state.dirState.put(mStateKey, container);

    }

    /**
     * Restarts loader 27 with mCallbacks; does nothing while detached.
     */
    public void reload() {
        if (getActivity() == null) {
            return;
        }
        LoaderManager.getInstance(getActivity()).restartLoader(27, null, mCallbacks);
    }

    /**
     * Stops any icon load for the row's thumbnail view; rows without one are left alone.
     */
    public final void cancelThumbnailTask(View view) {
        ImageView iconThumb = view.findViewById(R.id.icon_thumb);
        if (iconThumb != null) {
            mIconHelper.stopLoading(iconThumb);
        }
    }

    private void updateEmptyView(){
        boolean isEmpty = mAdapter.isEmpty();
        boolean shouldHide;
        // On watches the list counts as empty when the adapter holds exactly one item; elsewhere
        // the adapter's isEmpty() decides.
        if (DocumentsApplication.isWatch) {
            shouldHide = mAdapter.getItemCount() == 1;
        } else {
           shouldHide = isEmpty;
        }
        if (shouldHide){
            mEmptyView.setVisibility(View.VISIBLE);
            // With no root the empty view becomes visible but keeps its previous text.
            if (mRoot != null) {
                // Message priority: rooted storage on an unrooted device first, then network
                // storage, otherwise the generic empty text.
                if (mRoot.isRootedStorage() && !Utils.isRooted()) {
                    mEmptyView.setText(getString(R.string.phone_not_rooted));
                } else if (mRoot.isNetworkStorage()) {
                    mEmptyView.setText(getString(R.string.not_connect_to_server));
                }else{
                    mEmptyView.setText(R.string.empty);
                }
            }
        }else{
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels per-row background work as rows leave the screen, so results are not delivered to
     * views now showing other documents.
     */
    public RecyclerView.RecyclerListener mRecycleListener = new RecyclerView.RecyclerListener() {
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            cancelThumbnailTask(holder.itemView);
            cancelFolderSizeTask(holder.itemView);
        }
    };

    public RecyclerFragment.RecyclerItemClickListener.OnItemClickListener mItemListener = new RecyclerFragment.RecyclerItemClickListener.OnItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            // Mime type and flags are read straight from the cursor row, so disabled rows are
            // ignored before a DocumentInfo is built.
            final Cursor cursor = mAdapter.getItem(position);
            if (cursor != null) {
                final String docMimeType = DocumentInfo.getCursorString(cursor, "mime_type");
                final int docFlags = DocumentInfo.getCursorInt(cursor, "flags");
                if (isDocumentEnabled(docMimeType, docFlags)) {
                    FragmentActivity activity = getActivity();
                    if(activity == null){
                        return;
                    }
                    // Only enabled documents reach the activity's onDocumentPicked.
                    final DocumentInfo doc = DocumentInfo.fromDirectoryCursor(cursor);
                    ((BaseActivity) activity).onDocumentPicked(doc);

                }
            }
        }

        @Override
        public void onItemViewClick(final View view, final int position) {
            // Clicks on rows no longer bound to an adapter position are ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int checkCount = mAdapter.getCheckedItemCount();
            switch (view.getId()) {
                case android.R.id.icon:
                    // Tapping the icon with nothing checked starts selection mode and checks the
                    // row; with a selection already present it toggles that row.
                    if(checkCount == 0){
                        mMultiChoiceHelper.startSupportActionModeIfNeeded();
                        mMultiChoiceHelper.setItemChecked(position, true, true);
                    } else {
                        boolean checked = mAdapter.getMultiChoiceHelper().checkStates.get(position);
                        mMultiChoiceHelper.setItemChecked(position, !checked, true);
                    }
                    break;
                case R.id.button_popup:
                    // The popup is posted so it is shown after the current click has been handled.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            showPopupMenu(view, position);
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    /**
     * Builds a per-row popup whose visible items depend on manage mode (action 6), the row's
     * document capabilities and isOperationSupported.
     */
    public final void showPopupMenu(View view, final int position) {
        final PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_directory, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // A row's items run the bottom bar's actions on that row's document
                final ArrayList<DocumentInfo> docs = new ArrayList<>(Collections.singletonList(
                        DocumentInfo.fromDirectoryCursor(mAdapter.getItem(position))));
                switch (menuItem.getItemId()) {
                    case R.id.menu_share:
                        shareDocuments(docs);
                        return true;
                    case R.id.menu_delete:
                        deleteDocument(docs, 4);
                        return true;
                    case R.id.menu_rename:
                        showRenameDialog(docs.get(0));
                        return true;
                    case R.id.menu_copy:
                    case R.id.menu_cut:
                        // Copy opens the dialog with mode 1 and cut with mode 2.
                        showFileOperationDialog(menuItem.getItemId() == R.id.menu_copy ? 1 : 2, docs);
                        return true;
                    case R.id.menu_compress:
                    case R.id.menu_uncompress:
                        // Compress runs as task id 6 and uncompress as 7, the same ids the bottom
                        // bar uses.
                        new OperationTask(docs, menuItem.getItemId() == R.id.menu_compress ? 6 : 7, false)
                                .executeOnExecutor(AsyncTask.sDefaultExecutor);
                        return true;
                    case R.id.menu_bookmark:
                        bookmarkDocument(docs.get(0));
                        return true;
                }
                // Items not handled here fall back to handleMenuAction, which handles select all
                // and select interval and returns false.
                return handleMenuAction(menuItem);
            }
        });
        final State state = getDisplayState();
        MenuItem share = popupMenu.getMenu().findItem(R.id.menu_share);
        MenuItem delete = popupMenu.getMenu().findItem(R.id.menu_delete);
        MenuItem rename = popupMenu.getMenu().findItem(R.id.menu_rename);
        MenuItem copy = popupMenu.getMenu().findItem(R.id.menu_copy);
        MenuItem move = popupMenu.getMenu().findItem(R.id.menu_cut);
        MenuItem compress = popupMenu.getMenu().findItem(R.id.menu_compress);
        MenuItem decompress = popupMenu.getMenu().findItem(R.id.menu_uncompress);
        MenuItem bookmark = popupMenu.getMenu().findItem(R.id.menu_bookmark);
        final Cursor cursor = mAdapter.getItem(position);
        // The document for the visibility checks is built from the same row the handlers use.
        DocumentInfo selectedDoc = DocumentInfo.fromDirectoryCursor(cursor);
        final boolean manageMode = state != null && (state.action == 6);
        boolean isCompressedFile =
                MimePredicate.mimeMatches(MimePredicate.COMPRESSED_MIMES, selectedDoc.mimeType);

        // Example: in manage mode, a compressed file whose document supports archives, with
        // isOperationSupported false, shows uncompress and hides compress; a plain file shows
        // compress instead.
        if(compress != null){
            compress.setVisible(manageMode && selectedDoc.isArchiveSupported() && !isCompressedFile && !isOperationSupported);
        }
        if(decompress != null){
            decompress.setVisible(manageMode && selectedDoc.isArchiveSupported() && isCompressedFile && !isOperationSupported);
        }
        if(bookmark != null){
            // Bookmarking is offered only for directories that support it.
            bookmark.setVisible(manageMode &&
                    selectedDoc.isBookmarkSupported() && Utils.isDir(selectedDoc.mimeType) && !isOperationSupported);
        }
        // Outside manage mode, share, delete, rename, copy and move are all hidden.
        share.setVisible(manageMode);
        delete.setVisible(manageMode && selectedDoc.isDeleteSupported());
        rename.setVisible(manageMode && selectedDoc.isRenameSupported());
        copy.setVisible(manageMode && selectedDoc.isCopySupported());
        move.setVisible(manageMode && selectedDoc.isMoveSupported());
        popupMenu.show();
    }

    public MultiChoiceHelper.MultiChoiceModeListener mMultiListener =
            new MultiChoiceHelper.MultiChoiceModeListener() {

                // Set from the root's isEditSupported() when the action mode is created; it gates
                // the compress button.
                private boolean editMode;

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    editMode = mRoot != null && mRoot.isEditSupported();
                    mode.getMenuInflater().inflate(R.menu.mode_directory, menu);
                    // The title starts as the checked count and later shows checked over total.
                    mode.setTitle(mAdapter.getCheckedItemCount() + "");
                    // The adapter's edit mode is switched on and every row is rebound so each one
                    // picks up the flag.
                    mAdapter.mEditMode = true;
                    mAdapter.notifyDataSetChanged();
                    mMultiChoiceHelper.mMultiChoiceActive = true;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    BottomBar.Configure configure = null;

                    // Items with action views do not report clicks through onActionItemClicked, so
                    // their views get click listeners that call handleMenuAction directly.
                    final MenuItem selectIntervalItem = menu.findItem(R.id.menu_select_interval);
                    if (selectIntervalItem != null) {
                        selectIntervalItem.getActionView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleMenuAction(selectIntervalItem);
                            }
                        });
                    }
                    final MenuItem selectAllItem = menu.findItem(R.id.menu_select_all);
                    if (selectAllItem != null) {
                        View view = selectAllItem.getActionView();
                        if (view != null) {
                            TextView menuNameTextView = view.findViewById(R.id.tv_menu_name);
                            if (menuNameTextView != null) {
                                // The label reads unselect all when every cursor row is checked,
                                // for example 10 rows with 10 checked.
                                menuNameTextView.setText((mAdapter != null && mAdapter.mCursorCount == mAdapter.getCheckedItemCount())
                                        ? R.string.unselect_all : R.string.select_all);
                            }
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleMenuAction(selectAllItem);
                                }
                            });
                        }
                    }
                    mActionMode = mode;
                    FragmentActivity activity = getActivity();
                    if(activity != null) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        // The activity's status bar and action-mode flag change only on the first
                        // prepare, since this method runs again on each invalidate.
                        if (!baseActivity.getActionMode()) {
                            baseActivity.setUpDefaultStatusBar();
                            baseActivity.setActionMode(true);
                        }
                    }

                    int checkedCount = mAdapter.getCheckedItemCount();
                    final State state = getDisplayState();

                    // The bar's contents follow manage mode, the folder's delete support, whether
                    // the root is the apps root and the checked count.
                    boolean manageMode = state != null && (state.action == 6);
                    boolean deleteSupported = mDoc != null && mDoc.isDeleteSupported();
                    boolean apps = RootInfo.isApps(mRoot);

                    List<BottomBar.ButtonInfo> info = new ArrayList<>();
                    // Open appears outside manage mode and in the Apps root. Delete is always
                    // added but is enabled only in manage mode, when the folder supports delete
                    // and something is checked. Info needs exactly one checked item.
                    if (!manageMode || apps) {
                        info.add(new BottomBar.ButtonInfo(
                                1,
                                10,
                                R.drawable.ic_vector_open,
                                R.string.menu_open,
                                checkedCount != 0
                        ));
                    }
                    if (manageMode) {
                        // Sharing is only offered when no directory is selected
                        boolean noDirs = true;
                        // Any selected directory disables the share button.
                        for (DocumentInfo docInfo : mAdapter.getSelectedItemDocumentInfos()) {
                            if (docInfo.isDirectory()) {
                                noDirs = false;
                                break;
                            }
                        }
                        info.add(new BottomBar.ButtonInfo(
                                8,
                                5,
                                R.drawable.ic_menu_share,
                                R.string.menu_share,
                                noDirs && checkedCount != 0
                        ));
                    }
                    // Delete is added in every case, so the bar always has buttons while the mode
                    // is active.
                    info.add(new BottomBar.ButtonInfo(
                            4,
                            3,
                            R.drawable.ic_menu_delete,
                            R.string.menu_delete,
                            manageMode && deleteSupported && checkedCount != 0
                    ));
                    // Compress needs an editable root and is left out on rooted or USB storage.
                    if(editMode && !isOperationSupported ) {
                        info.add(new BottomBar.ButtonInfo(
                                6,
                                6,
                                R.drawable.ic_menu_compressed,
                                R.string.menu_compress,
                                checkedCount != 0
                        ));
                    }
                    // The apps root adds backup, and app info for exactly one checked app.
                    if (apps) {
                        info.add(new BottomBar.ButtonInfo(
                                9,
                                9,
                                R.drawable.ic_menu_backup,
                                R.string.menu_backup,
                                checkedCount != 0
                        ));
                        info.add(new BottomBar.ButtonInfo(
                                13,
                                8,
                                R.drawable.ic_menu_app_info,
                                R.string.app_info,
                                checkedCount == 1
                        ));
                    }
                    info.add(new BottomBar.ButtonInfo(
                            10,
                            7,
                            R.drawable.ic_menu_info,
                            R.string.info,
                            checkedCount == 1
                    ));
                    info.add(new BottomBar.ButtonInfo(
                            14,
                            1,
                            R.drawable.ic_menu_copy,
                            R.string.copy_to,
                            checkedCount != 0
                    ));
                    info.add(new BottomBar.ButtonInfo(
                            15,
                            2,
                            R.drawable.ic_vector_move_to,
                            R.string.move_to,
                            checkedCount != 0
                    ));
                    // Buttons are ordered by weight before the bar is split, so the heaviest ones
                    // get the bar slots.
                    Collections.sort(info, new Comparator<BottomBar.ButtonInfo>() {
                        @Override
                        public int compare(BottomBar.ButtonInfo o1, BottomBar.ButtonInfo o2) {
                            // Sorts buttons by weight in descending order, so the highest weight comes
                            // first.
                            if (o1.weight < o2.weight) return 1;
                            if (o1.weight > o2.weight) return -1;
                            return 0;
                        }
                    });
                    // At most four buttons fit on the bar and the rest go into its menu. Example:
                    // manage mode in a non-apps root with editMode false gives share, delete,
                    // info, copy and move, so four land on the bar and one in the menu.
                    if(info.size() > 0) {
                        if (info.size() <= 4) {
                            configure = mBottomBar.getConfigure();
                            mBottomBar.mBarButtonInfos = info;
                            mBottomBar.mMenuButtonInfos = null;
                            configure.apply();
                        } else {
                            // subList returns views backed by the sorted list.
                            List<BottomBar.ButtonInfo> bottomInfos = info.subList(0, 4);
                            List<BottomBar.ButtonInfo> sideInfos = info.subList(4, info.size());
                            configure = mBottomBar.getConfigure();
                            mBottomBar.mBarButtonInfos = bottomInfos;
                            mBottomBar.mMenuButtonInfos = sideInfos;
                            configure.apply();
                        }
                        mBottomBar.setVisibility(View.VISIBLE);
                    } else {
                        mBottomBar.setVisibility(View.GONE);
                    }

                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Action bar items go to the same handler as popup and watch menu clicks.
                    return handleMenuAction(item);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        baseActivity.setActionMode(false);
                        baseActivity.setUpStatusBar();
                    }
                    if (mBottomBar != null) {
                        mBottomBar.hide();
                    }
                    mAdapter.mEditMode = false;
                    mAdapter.notifyDataSetChanged();
                    mMultiChoiceHelper.mMultiChoiceActive = false;
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    boolean enableItem = false;
                    if (checked) {
                        final Cursor cursor = mAdapter.getItem(position);
                        if (cursor != null) {
                            final String docMimeType = DocumentInfo.getCursorString(cursor, "mime_type");
                            final int docFlags = DocumentInfo.getCursorInt(cursor, "flags");
                            enableItem = isDocumentEnabled(docMimeType, docFlags);
                        }
                        // A checked row that isDocumentEnabled rejects, or one whose cursor is
                        // null, is unchecked again at once, so such documents cannot join a
                        // selection.
                        if (!enableItem) {
                            mAdapter.setSelected(position, false);
                        }
                    }

                    final int checkedCount = mAdapter.getCheckedItemCount();
                    // Example title: 3 checked out of 10 cursor rows reads "3/10".
                    mode.setTitle(checkedCount + "/" + mAdapter.mCursorCount);

                    // The count tests in onPrepareActionMode compare only with 0 and 1, so changes
                    // among counts of three or more leave those tests unchanged and skip the
                    // rebuild.
                    if (checkedCount < 3)
                        mode.invalidate();

                }
            };

    /**
     * Returns false in every case, including the ones it handles.
     */
    public final boolean handleMenuAction(MenuItem menuItem) {
        SparseBooleanArray checkedItemPositions;
        int itemsCount;
        switch (menuItem.getItemId()) {
            case R.id.menu_select_all:
                // An empty cursor leaves nothing to select.
                if (mAdapter.mCursorCount <= 0)
                    return false;
                // When any cursor row is unchecked every adapter position is selected, otherwise
                // all are cleared; the loops run over getItemCount().
                if (mAdapter.getCheckedItemCount() < mAdapter.mCursorCount) {
                    for (int position = 0, count = mAdapter.getItemCount(); position < count; position++) {
                        mAdapter.setSelected(position, true);
                    }
                } else {
                    for (int position = 0, count = mAdapter.getItemCount(); position < count; position++) {
                        mAdapter.setSelected(position, false);
                    }
                }
                // The activity's options menu is rebuilt after the change.
                getActivity().invalidateOptionsMenu();
                return false;
            case R.id.menu_select_interval:
                // Fills the range between the lowest and highest checked positions. Example:
                // checked 3 and 8 selects 3 through 8. It needs more than one entry in the checked
                // array, and entries whose value is false are ignored when finding the ends.
                checkedItemPositions = mAdapter.getCheckedItemPositions();
                itemsCount = checkedItemPositions.size();

                if (itemsCount > 1) {
                    int first = -1;
                    int last = -1;
                    int key;
                    for (int i = 0; i < itemsCount; i++) {
                        if (checkedItemPositions.valueAt(i)) {
                            key = checkedItemPositions.keyAt(i);
                            if (first == -1 || first > key) {
                                first = key;
                            }
                            if (last == -1 || last < key) {
                                last = key;
                            }
                        }
                    }
                    for (int i = first; i <= last; i++) {
                        mAdapter.setSelected(i, true);
                    }
                }
                return false;
        }
        return false;
    }

    /**
     * Stores the user's sort order for this root and folder through RecentsProvider on a
     * background thread, then makes it the derived order. Intents starting with "mode" store
     * nothing and leave the derived order as it is.
     */
    public final void updateUserState(final String intent) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (intent.startsWith("mode"))
            return;

        final ContentResolver resolver = activity.getContentResolver();
        final State state = getDisplayState();
        if (state == null){
            return;
        }

        final RootInfo root = getArguments().getParcelable("root");
        final DocumentInfo doc = getArguments().getParcelable("doc");

        if (root != null && doc != null) {
            final Uri stateUri = RecentsProvider.buildState(root.authority, root.rootId,
                    doc.documentId);
            final ContentValues values = new ContentValues();
            values.put("sortOrder", state.userSortOrder);

            // The insert runs off the main thread; the resolver, URI and values are captured as
            // finals.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    resolver.insert(stateUri, values);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.sDefaultExecutor);
        }

        // Applied even when root or doc is missing, in which case nothing was stored.
        state.derivedSortOrder = state.userSortOrder;
    }

    /**
     * Reapplies the display State to the view: accent color, thumbnails, list or grid type, item
     * decoration and action items. It needs the views from onViewCreated and the adapter and icon
     * helper from setup.
     */
    public final void updateDisplayState() {
        final State state = getDisplayState();
        if (state == null)
            return;

        // Compares the hidden-files setting with the one from the last call; if it changed,
        // onUserSortOrderChanged at the end reloads the folder.
        final boolean orientationChanged = mLastShowHiddenFiles != state.showHiddenFiles;

        mLastSortOrder = state.derivedSortOrder;
        mLastShowHiddenFiles = state.showHiddenFiles;
        mProgressBar.setColor(SettingsActivity.getAccentColor());

        mIconHelper.mThumbnailsEnabled = state.showThumbnail;

        final int mode = FEUtil.getUserMode(getContext(), mRoot);

        // Mode 2 is the grid. The images_root and videos_root folders use directory mode with view
        // type 1, other folders use type 3, and every other mode uses type 0.
        if(mode == 2) {
            final boolean imageMode = "images_root".equals(mDoc.documentId) ||
                    "videos_root".equals(mDoc.documentId);
            if(imageMode) {
                mAdapter.mIsDirectoryMode = true;
                ensureList();
                final RecyclerViewPlus recyclerViewPlus = (RecyclerViewPlus) mRecyclerView;
                recyclerViewPlus.setType(1);
                ensureList();
                GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // Item 0 spans the whole row and each other item one cell; with 3
                            // spans, item 0 takes 3 cells and item 5 takes 1.
                            return (position == 0 ?recyclerViewPlus.getSpanCount():1);
                        }
                    });
                }
            }else{
                mAdapter.mIsDirectoryMode = false;
                ensureList();
                final RecyclerViewPlus recyclerViewPlus = (RecyclerViewPlus) mRecyclerView;
                recyclerViewPlus.setType(3);
                ensureList();
                GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return (position == 0 ?recyclerViewPlus.getSpanCount():1);
                        }
                    });
                }
            }
        }else{
            ensureList();
            ((RecyclerViewPlus)mRecyclerView).setType(0);
        }

        // Icons are sized for the same mode the list now uses.
        mIconHelper.setViewMode(mode);

        ensureList();
        // Only the decoration at index 0 is removed before one is added, so repeated calls replace
        // rather than stack the single decoration this class adds.
        if (mRecyclerView.getItemDecorationCount() != 0){
            ensureList();
            mRecyclerView.removeItemDecorationAt(0);
        }

        final Resources res = mActivity.getResources();
        final RecyclerView.ItemDecoration divider;
        if(mode == 2) {
            // The grid uses margins; the list uses a divider inset on the left or the right, as
            // the resources specify.
            divider = new MarginDecoration(mActivity);
        } else {
            final boolean insetLeft = res.getBoolean(R.bool.list_divider_inset_left);
            final int insetSize = res.getDimensionPixelSize(R.dimen.list_divider_inset);
            final DividerItemDecoration itemDecoration = new DividerItemDecoration(mActivity, RecyclerView.VERTICAL);
            if(insetLeft){
                itemDecoration.mLeftInset = insetSize;
                itemDecoration.mRightInset = 0;
            } else {
                itemDecoration.mLeftInset = 0;
                itemDecoration.mRightInset = insetSize;
            }
            divider = itemDecoration;
        }
        // On watches no decoration is added.
        if (!DocumentsApplication.isWatch) {
            ensureList();
            mRecyclerView.addItemDecoration(divider);
        }

        FragmentActivity activity = getActivity();
        if(activity != null){
            ensureList();
            ((BaseActivity)activity).updateActionItems(mRecyclerView);
        }
        if (orientationChanged)
            onUserSortOrderChanged();
    }

    /**
     * Stores the sort order, reloads the folder and scrolls to the top; the reload is skipped when
     * detached, but the order is still applied to the display State when one exists.
     */
    public void onUserSortOrderChanged() {
        updateUserState("sortOrder");
        FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        LoaderManager.getInstance(activity).restartLoader(27, null, mCallbacks);
        ensureList();
        mRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * Checks in order: hidden mime types are never enabled, directories always are, without a
     * display State the rest are disabled, in action 2 documents need FLAG_SUPPORTS_WRITE, and
     * finally the mime type must match the accepted mimes. Example: action 2, image/png and flags
     * 0 give false.
     */
    public boolean isDocumentEnabled(String mimeType, int flags) {
        final State state = getDisplayState();
        if ("vnd.android.document/hidden".equals(mimeType)) {
            return false;
        } else if (Utils.isDir(mimeType)) {
            // Directories are always enabled
            return true;
        }
        if(state == null){
            return false;
        }
        // Documents without write support are disabled for this action
        if (state.action == 2 && (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) == 0) {
            return false;
        }

        return MimePredicate.mimeMatches(state.acceptMimes, mimeType);
    }

    /**
     * Returns null when detached; callers in this class check for that.
     */
    public State getDisplayState(){
        FragmentActivity activity = getActivity();
        if(activity == null){
            return null;
        }
        return ((BaseActivity)activity).getDisplayState();
    }

    /**
     * Each method reads the fragment's current field or calls its method, so the adapter sees
     * current values rather than copies taken when it was built.
     */
    private final class AdapterEnvironment implements DocumentsAdapter.Environment {
        @Override
        public Context getContext() {
            return mActivity;
        }

        @Override
        public RootInfo getRoot() {
            return mRoot;
        }

        @Override
        public DocumentInfo getDocumentInfo() {
            return mDoc;
        }

        @Override
        public int getType(){
            return mType;
        }

        @Override
        public State getDisplayState() {
            return ImageAndVideoFragment.this.getDisplayState();
        }

        @Override
        public IconHelper getIconHelper() {
            return mIconHelper;
        }

        @Override
        public MultiChoiceHelper getMultiChoiceHelper(){
            return mMultiChoiceHelper;
        }

        @Override
        public boolean isDocumentEnabled(String mimeType, int flags) {
            return ImageAndVideoFragment.this.isDocumentEnabled(mimeType, flags);
        }

        @Override
        public boolean isApp(){
            return false;
        }

        @Override
        public boolean hideGridTiles(){
            return mHideGridTitles;
        }

        @Override
        public void setEmptyState(){
            ImageAndVideoFragment.this.updateEmptyView();
        }
    }

    /**
     * Mode 1 opens the copy-to dialog and mode 2 the move-to dialog.
     */
    private void showFileOperationDialog(int mode, final ArrayList<DocumentInfo> docs) {
        FileOperationDialogFragment fileOperationDialogFragment
                = FileOperationDialogFragment.newInstance(mode, docs);
        // showSafely receives the current activity, which may be null if detached.
        fileOperationDialogFragment.showSafely(getActivity(), "FileOperationDialogFragment");
    }

    private void showRenameDialog(DocumentInfo doc) {
        FragmentActivity activity = getActivity();
        if(activity != null){
            // Opens the rename dialog on the activity's fragment manager; does nothing when
            // detached.
            RenameFragment.show(((BaseActivity)activity).getSupportFragmentManager(), doc);
        }
    }

    /**
     * Only starts the confirmation in deleteFiles and logs an analytics event; deletion happens
     * later if the user confirms.
     */
    public final void deleteDocument(final ArrayList<DocumentInfo> docs, int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt(AnalyticsManager.FILE_COUNT, docs.size());
        deleteFiles(docs, mode);
        AnalyticsManager.logEvent1();
    }

    private void moveDocuments(final ArrayList<DocumentInfo> docs, boolean toRecycleBin) {
        // Hands the documents to the move dialog with the recycle-bin choice, then logs an
        // analytics event.
        MoveFragment.show(getFragmentManager(), docs, toRecycleBin);
        Bundle bundle = new Bundle();
        bundle.putBoolean(AnalyticsManager.FILE_MOVE, toRecycleBin);
        bundle.putInt(AnalyticsManager.FILE_COUNT, docs.size());
        AnalyticsManager.logEvent1();
    }

    /**
     * Returns true only when the provider delete succeeds. With isRecycleBinNeeded the document is
     * first moved to the recycle bin under deleteFolderName, and any exception, including one from
     * that move, is printed and yields false.
     */
    public final boolean deleteDocument(ContentResolver contentResolver, DocumentInfo doc,
                                   boolean isRecycleBinNeeded, String deleteFolderName) {
        boolean ret = false;
        try {
            if (isRecycleBinNeeded) {
                EZFileUtils.moveFileToRecycleBin(getActivity(), doc, deleteFolderName);
            }
            ret = DebugUtils.deleteDocument(contentResolver, doc.derivedUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // Returns true if deleting the last handled document failed
    private boolean deleteDocuments(ArrayList<DocumentInfo> docs, boolean isRecycleBinNeeded) {
        final Context context = getActivity();
        boolean error = false;
        if (context != null) {
            final ContentResolver contentResolver = context.getContentResolver();
            // One timestamp name per call, so all documents removed in one operation share a
            // recycle bin folder name.
            final String deleteFolderName = String.valueOf(System.currentTimeMillis());
            for (DocumentInfo doc : docs) {
                // A document without delete support is skipped and marked as an error.
                if (!doc.isDeleteSupported()) {
                    error = true;
                } else if (doc.isDirectory()) {
                    // Delete the contents inside the directory
                    final Uri childrenUri = DebugUtils.buildChildDocumentsUri(
                            doc.authority, doc.documentId);

                    ContentProviderClient client = null;
                    Cursor cursor = null;
                    try {
                        // The unstable client is released in finally whether or not the query
                        // worked.
                        client = DocumentsApplication.acquireUnstableProviderOrThrow(
                                contentResolver, childrenUri.getAuthority());
                        cursor = client.query(childrenUri, null, null, null, null);
                    } catch (Exception e) {
                        // The cursor stays null and the directory counts as failed
                    } finally {
                        if (client != null) {
                            try {
                                client.release();
                            } catch (Exception e1) {

                            }
                        }
                    }

                    boolean deleted = false;
                    try {
                        if (cursor != null) {
                            // An empty directory or a failed query leaves deleted false, so the
                            // directory counts as an error; any child that fails to delete makes
                            // it false as well.
                            if (cursor.moveToFirst()) {
                                deleted = true;
                                do {
                                    DocumentInfo child = DocumentInfo.fromCursor(cursor,
                                            doc.authority);
                                    if (!deleteDocument(contentResolver, child,
                                            isRecycleBinNeeded, deleteFolderName))
                                        deleted = false;
                                } while (cursor.moveToNext());
                            }
                        }
                    } finally {
                        // The cursor is closed even if a child delete throws.
                        if (cursor != null)
                            cursor.close();
                    }
                    error = !deleted;

                } else {
                    error = !deleteDocument(contentResolver, doc, isRecycleBinNeeded,
                            deleteFolderName);
                }
            }
        }
        return error;
    }

    /**
     * Shows a non-cancelable confirmation dialog; OK starts an OperationTask with the given mode
     * and the dialog's checkbox state as the recycle-bin choice, and cancel does nothing.
     */
    public final void deleteFiles(final ArrayList<DocumentInfo> docs, final int mode) {
        final Activity activity = getActivity();
        if (activity != null) {
            boolean isSecondaryStorage = false;
            // For media roots each document is resolved to a file path, and the flag is set if any
            // of them maps to a document id starting with secondary; a document that cannot be
            // resolved is skipped. The dialog receives this flag.
            if (RootInfo.isMedia(mRoot)) {
                for (DocumentInfo docInfo : docs) {
                    final Uri childrenUri = DebugUtils.buildChildDocumentsUri(
                            docInfo.authority, docInfo.documentId);
                    try {
                        DocumentInfo sdDocInfo = DocumentInfo.fromUri(activity.getContentResolver(),
                                childrenUri);
                        DocumentInfo documentInfo = DocumentInfo.fromFile(activity, activity.getContentResolver(),
                                new File(sdDocInfo.path));
                        if (documentInfo != null && documentInfo.documentId.startsWith("secondary")) {
                            isSecondaryStorage = true;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The root's recycle-bin status is passed to the dialog builder.
            boolean isRecycleBinNeeded = mRoot.isRecycleBin();
            final DeleteConfirmDialogBuilder builder = new DeleteConfirmDialogBuilder(getActivity(), docs, isRecycleBinNeeded, isSecondaryStorage);
            builder.mCancelable = false;
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new OperationTask(docs, mode, builder.getCheckboxState())
                                    .executeOnExecutor(AsyncTask.sDefaultExecutor);
                        }
                    });
            builder.setNegativeButton(R.string.cancel, null);
            builder.showDialog();
        }
    }

    /**
     * A folder-size task kept as the size view's tag is preempted and the tag cleared, so a later
     * call for the same view finds no task.
     */
    public final void cancelFolderSizeTask(View view) {
        final TextView fileSize = view.findViewById(R.id.size);
        if (fileSize != null) {
            FolderSizeAsyncTask sizeTask = (FolderSizeAsyncTask) fileSize.getTag();
            if (sizeTask != null) {
                sizeTask.preempt();
                fileSize.setTag(null);
            }
        }
    }

    /**
     * Runs delete (ids 4 and 12), compress (6), uncompress (7) or app backup (9) off the main
     * thread behind a progress dialog; the Boolean result is true on error. It must be built on
     * the main thread, since its constructor creates a Handler and a dialog.
     */
    class OperationTask extends AsyncTask<Void, Void, Boolean> {
        public Dialog progressDialog;
        public int id;
        public ArrayList<DocumentInfo> docs;
        public boolean isRecycleBinNeeded;

        /**
         * Bound to the constructing thread's looper and used to post the reload after success.
         */
        public Handler mHandler = new Handler();

        public OperationTask(final ArrayList<DocumentInfo> docs, int id, boolean isRecycleBinNeeded) {
            this.docs = docs;
            this.id = id;
            this.isRecycleBinNeeded = isRecycleBinNeeded;

            final DialogBuilder builder = new DialogBuilder(getActivity());
            builder.mCancelable = false;
            builder.mIndeterminate = true;
            // The view state is saved before work starts so the reload after success can restore
            // the scroll position.
            saveDisplayState();
            switch (id){
                case 4:
                case 12:
                    builder.setMessage(R.string.deleting_files);
                    break;
                case 6:
                    builder.setMessage(R.string.compressing_files);
                    break;
                case 7:
                    builder.setMessage(R.string.uncompressing_files);
                    break;
                case 9:
                    builder.setMessage(R.string.saving_apps);
                    break;
            }
            // Non-cancelable and indeterminate; ids without a case get no message.
            progressDialog = builder.create();
        }

        @Override
        public void onPreExecute() {
            progressDialog.show();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // An id outside these cases does no work and reports no error.
            boolean error = false;
            switch (id) {
                case 4:
                case 12:
                    error = deleteDocuments(docs, isRecycleBinNeeded);
                    break;
                case 6:
                    // The current folder mDoc is passed as the target of the compression.
                    error = compressFiles(mDoc, docs);
                    break;
                case 7:
                    error = unCompressFiles(docs);
                    break;
                case 9:
                    error = copyAppsToEZFileManager(docs);
                    break;
            }
            return error;
        }

        @Override
        public void onPostExecute(Boolean result) {
            boolean error = result;
            // Nothing happens if the activity is no longer alive, and the dialog is dismissed only
            // when it is.
            if (Utils.isActivityAlive(getActivity())) {
                progressDialog.dismiss();
                if (error) {
                    // For each id with an error message, the activity first decides whether the
                    // failure is a SAF permission issue, and the error is shown only otherwise;
                    // uncompress checks the current folder's id rather than the first document's.
                    switch (id){
                        case 4:
                            if (!((BaseActivity)getActivity()).isSAFIssue(docs.get(0).documentId)){
                                Utils.showError(getActivity(), R.string.toast_failed_delete);
                            }
                            break;
                        case 6:
                            if (!((BaseActivity)getActivity()).isSAFIssue(docs.get(0).documentId)){
                                Utils.showError(getActivity(), R.string.compress_error);
                            }
                            break;
                        case 7:
                            if (!((BaseActivity)getActivity()).isSAFIssue(mDoc.documentId)) {
                                Utils.showError(getActivity(), R.string.uncompress_error);
                            }
                            break;
                        case 9:
                            if (!((BaseActivity)getActivity()).isSAFIssue(docs.get(0).documentId)) {
                                Utils.showError(getActivity(), R.string.save_error);
                            }
                            break;
                    }
                } else {
                    if(id == 9){
                        final FragmentActivity activity = getActivity();
                        if(activity == null){
                            return;
                        }
                        Utils.showSnackBar(activity, getString(R.string.backed_up_to_folder), Snackbar.LENGTH_LONG, getString(R.string.view),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Activity currentActivity = getActivity();
                                        if(currentActivity != null){
                                            Intent intent = new Intent(currentActivity, DocumentsActivity.class);
                                            intent.setAction(Intent.ACTION_VIEW);
                                            // The View action opens DocumentsActivity on the
                                            // AppBackup directory document of the external storage
                                            // provider, the same target the backup method copies
                                            // into.
                                            Uri uri = DebugUtils.buildDocumentUri("es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents",
                                                    "AppBackup");
                                            intent.setDataAndType(uri, "vnd.android.document/directory");
                                            currentActivity.startActivity(intent);
                                        }
                                    }
                                });
                    } else if (id == 6) {
                        Utils.showSnackBar(getActivity(),
                                getString(R.string.compress_successfully));
                    } else if (id == 7) {
                        Utils.showSnackBar(getActivity(),
                                getString(R.string.uncompress_successfully));
                    }
                    // After success the folder reloads 200 ms later; with id 9 and no activity the
                    // method returns before this point, so no reload happens.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    }, 200L);
                }
            }
        }

        /**
         * Sends the document ids of all selected items in one compressDocument call on the
         * folder's URI; a false result or any exception makes the return true. A folder without
         * archive support is only logged, and the call is still made.
         */
        private boolean compressFiles(DocumentInfo docInfo, ArrayList<DocumentInfo> docs) {
            boolean hasError = false;
            final ContentResolver resolver = getActivity().getContentResolver();
            if (!docInfo.isArchiveSupported()) {
                Log.w("Documents", "Skipping " + docInfo);
            }
            try {
                ArrayList<String> files = new ArrayList<>();
                for (DocumentInfo doc : docs) {
                    files.add(DebugUtils.getDocumentId(doc.derivedUri));
                }
                if (!DebugUtils.compressDocument(resolver, docInfo.derivedUri, files)) {
                    hasError = true;
                }
            } catch (Exception e) {
                Log.w("Documents", "Failed to Compress " + docInfo);
                hasError = true;
            }
            final Bundle bundle = new Bundle();
            bundle.putInt(AnalyticsManager.FILE_COUNT, docs.size());
            AnalyticsManager.logEvent1();
            return hasError;
        }

        // Returns true if the last handled archive could not be uncompressed
        private boolean unCompressFiles(ArrayList<DocumentInfo> docs) {
            final ContentResolver resolver = getActivity().getContentResolver();
            boolean hadTrouble = false;
            // Each archive is handled on its own: unsupported documents set the flag and are
            // skipped, and every later attempt overwrites the flag with its own outcome.
            for (DocumentInfo doc : docs) {
                if (!doc.isArchiveSupported()) {
                    Log.w("Documents", "Skipping " + doc);
                    hadTrouble = true;
                    continue;
                }
                try {
                    hadTrouble = !DebugUtils.uncompressDocument(resolver, doc.derivedUri);
                } catch (Exception e) {
                    Log.w("Documents", "Failed to Uncompress " + doc);
                    hadTrouble = true;
                }
            }
            AnalyticsManager.logEvent1();
            return hadTrouble;
        }

        // Returns true if the last handled app could not be copied
        private boolean copyAppsToEZFileManager(final ArrayList<DocumentInfo> srcDocs) {
            boolean hadTrouble = false;
            final Activity activity = getActivity();
            // Each document is copied into the AppBackup directory, and a null result or an
            // exception counts as trouble; with no activity nothing is copied and false is
            // returned.
            if (activity != null) {
                final ContentResolver resolver = activity.getContentResolver();
                for (DocumentInfo srcDocInfo : srcDocs) {
                    if (!srcDocInfo.isCopySupported()) {
                        Log.w("Documents", "Skipping " + srcDocInfo);
                        hadTrouble = true;
                        continue;
                    }
                    try {
                        Uri dstDirUri = DebugUtils.buildDocumentUri("es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents", "AppBackup");
                        Uri dstDocUri = DebugUtils.copyDocument(resolver, srcDocInfo.derivedUri, dstDirUri);
                        hadTrouble = dstDocUri == null;
                    } catch (Exception e) {
                        Log.w("Documents", "Failed to save " + srcDocInfo);
                        hadTrouble = true;
                    }
                }
            }
            final Bundle bundle = new Bundle();
            bundle.putInt(AnalyticsManager.FILE_COUNT, srcDocs.size());
            AnalyticsManager.logEvent1();
            return hadTrouble;
        }

    }

    private void showDetails(final DocumentInfo doc){
        final FragmentActivity activity = getActivity();
        if(activity != null) {
            BaseActivity baseActivity = (BaseActivity) activity;
            // The info drawer flag is set before the details are shown, as a dialog on watches or
            // when the activity is shown as a dialog, otherwise as a fragment.
            baseActivity.setInfoDrawerOpen(true);
            if (baseActivity.isShowAsDialog() || DocumentsApplication.isWatch) {
                DetailFragment.showAsDialog(baseActivity.getSupportFragmentManager(), doc);
            } else {
                DetailFragment.show(baseActivity.getSupportFragmentManager(), doc);
            }
        }
    }

    /**
     * Inserts a bookmark row with path, title and root_id values; only when the insert returns a
     * URI is a snackbar shown and the external storage roots refreshed. The analytics event is
     * logged either way.
     */
    public final void bookmarkDocument(final DocumentInfo doc){
        final ContentValues values = new ContentValues();
        values.put("path", doc.path);
        values.put("title", doc.displayName);
        values.put("root_id", doc.displayName);
        Uri newUri = getActivity().getContentResolver().insert(ExplorerProvider.buildBookmark(), values);
        if (newUri != null) {
            Utils.showSnackBar(getActivity(), getString(R.string.bookmark_added));
            RootsCache.updateRoots(getActivity(), "es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents");
        }

        AnalyticsManager.logEvent2();
    }

    /**
     * Same flow as deleteDocument, with the mode passed through so the confirmed OperationTask
     * runs id 12.
     */
    public final void stopDocument(final ArrayList<DocumentInfo> docs, int mode){
        Bundle bundle = new Bundle();
        bundle.putInt(AnalyticsManager.FILE_COUNT, docs.size());
        deleteFiles(docs, mode);
        AnalyticsManager.logEvent1();
    }

    /**
     * A single document is shared by its document URI. Several documents are shared as the app's
     * FileProvider URIs of their paths (file URIs before Android 7), skipping directories and
     * documents without a path. No files left, or
     * more than 100, gives a snackbar instead. An empty list does nothing.
     */
    private void shareDocuments(final ArrayList<DocumentInfo> docs){
        final FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }
        final Intent intent;
        String mimeType;
        // A single document is shared as is, directory or not, with its own mime type.
        if (docs.size() == 1) {
            final DocumentInfo doc = docs.get(0);
            mimeType = doc.mimeType;
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, doc.derivedUri);
        } else if(docs.size() > 1){
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            final ArrayList<String> mimeTypes = new ArrayList<>();
            final ArrayList<Uri> uris = new ArrayList<>();
            // In the multi case directories are skipped, and a document without a path adds its
            // mime type but no URI.
            for (DocumentInfo doc : docs) {
                if(doc.isDirectory()){
                    continue;
                }
                mimeTypes.add(doc.mimeType);
                if (null != doc.path) {
                    final File fileToShare = new File(doc.path);
                    uris.add(AndroidUtils.getFileUri(activity, fileToShare, true));
                }
            }
            if (uris.isEmpty()) {
                Utils.showSnackBar(getActivity(), getString(R.string.nothing_to_share));
                return;
            } else if (uris.size() > 100) {
                Utils.showSnackBar(getActivity(), getString(R.string.share_too_much_files, 100));
                return;
            }
            // The intent type comes from the common mime type of all collected entries.
            mimeType = MimeTypes.findCommonMimeType(mimeTypes);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            final Bundle bundle = new Bundle();
            bundle.putInt(AnalyticsManager.FILE_COUNT, docs.size());
            AnalyticsManager.logEvent1();
        } else {
            return;
        }
        if (!MimePredicate.mimeMatches(MimePredicate.SHARE_SKIP_MIMES, mimeType)) {
            intent.setType(mimeType);
        } else {
            intent.setType("*/*");
        }

        // Receivers get temporary read access to the shared URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        final Intent shareIntent = Intent.createChooser(intent, activity.getText(R.string.share_via));

        // The chooser starts only when some activity can handle it.
        if (Utils.isIntentAvailable(activity, shareIntent)) {
            startActivity(shareIntent, null);
        }
    }

    /**
     * Launches the app whose package AppsProvider derives from the document id; with no launch
     * intent an error is shown instead.
     */
    private void openDocument(final DocumentInfo doc) {
        final FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }

        final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(AppsProvider.getPackageForDocId(doc.documentId));
        if (intent != null) {
            if (Utils.isIntentAvailable(getActivity(), intent)) {
                getActivity().startActivity(intent);
            }
        }else {
            Utils.showError(activity, R.string.unable_to_open_app);
        }
    }
}
