/*
 * A dialog for picking one directory. The user browses storage roots and their folders, and the
 * dialog reports the choice, a cancel or a failed start to the host activity through
 * ChooseDirectoryListener. onCreateView takes the first root, wraps it as a DocumentInfo and
 * pushes it on mDocumentStack. After that, each navigation step (row tap, root tap, back, or a new
 * folder from CreateDirectoryEvent) sets mCurrentDocumentInfo, adjusts the stack and calls
 * restartLoader. The loader callbacks list that folder's children into DocumentsAdapter, and
 * showRoots swaps in RootAdapter once backing out leaves no folder. mIsClickable locks navigation
 * while a load runs, and mRequestingPermission keeps the dialog open across the permission screen.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import com.welvelix.common.util.DebugUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;

import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.directory.DividerItemDecoration;
import dev.seltadex.apps.anexplorer.event.CreateDirectoryEvent;
import dev.seltadex.apps.anexplorer.fragment.CommonCreateDirectoryFragment;
import dev.seltadex.apps.anexplorer.loader.DirectoryLoader;
import dev.seltadex.apps.anexplorer.misc.IconHelper;
import dev.seltadex.apps.anexplorer.misc.RootsCache;
import dev.seltadex.apps.anexplorer.misc.SAFManager;
import dev.seltadex.apps.anexplorer.model.DirectoryResult;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.DocumentStack;
import dev.seltadex.apps.anexplorer.model.RootInfo;
import dev.seltadex.apps.anexplorer.setting.SettingsActivity;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChooseDirectoryFragment extends ThinkDialogFragment {

    public DocumentsAdapter mDocumentsAdapter;
    public RootAdapter mRootAdapter;

    public RecyclerView mRecyclerView;

    public ImageView mBackImageView;
    public ImageView mCreateFolderImageView;
    public TextView mShortPathTextView;
    public TextView mOkTextView;
    public View mVerticalLine;
    public View mEmptyView;
    /**
     * False from onCreateLoader until the load finishes or resets. Meanwhile directory rows ignore
     * taps and the back arrow is made unclickable, so the stack cannot change under a running
     * load.
     */
    public boolean mIsClickable = true;
    /**
     * Set when onCreateView finds no root. It then skips the first load in onViewCreated and the
     * EventBus unregister in onDestroyView, because registration was never reached.
     */
    public boolean mInitFailed = false;
    /**
     * Set while the card's permission screen that create folder asks for is up; that pause keeps
     * the dialog, so the user can create the folder on return.
     */
    public boolean mRequestingPermission = false;

    //Current rootInfo
    public RootInfo mCurrentRootInfo;

    /**
     * Filled once by getRootInfos and handed to RootAdapter, which keeps this same list object.
     */
    public List<RootInfo> mRootInfos = new ArrayList<>();
    /**
     * The folder being listed, and the one handed to onChooseDirectory on OK. onCreateLoader reads
     * it each time a loader is built.
     */
    public DocumentInfo mCurrentDocumentInfo;
    /**
     * Opened folders with the start root at the bottom and mCurrentDocumentInfo on top. Every
     * forward step pushes and back pops.
     */
    public DocumentStack mDocumentStack;

    public static ChooseDirectoryFragment newInstance() {
        return new ChooseDirectoryFragment();
    }

    /**
     * Creates a new document info of Root.
     *
     * @param rootInfo RootInfo object used to create a DocumentInfo.
     * @return document info which has set all must fields.
     */
    @NonNull
    public final DocumentInfo buildDocumentInfoForRootInfo(@NonNull RootInfo rootInfo) {
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.mimeType = DocumentsContract.Document.MIME_TYPE_DIR;
        documentInfo.documentId = rootInfo.documentId;
        documentInfo.authority = rootInfo.authority;
        // The path comes from mCurrentRootInfo, not from the rootInfo argument, so callers set
        // mCurrentRootInfo first, as onCreateView and the root click handler do.
        documentInfo.path = mCurrentRootInfo.path;
        documentInfo.derivedUri = DebugUtils.buildDocumentUri(documentInfo.authority, documentInfo.documentId);
        return documentInfo;
    }

    public final List<RootInfo> getRootInfos() {
        // Roots are gathered only while the list is empty; after that the same list is returned
        // unchanged. The primary root is added first, so index 0, which onCreateView opens first,
        // is the primary whenever one exists.
        if (DebugUtils.isCollectionEmpty(mRootInfos)) {
            RootsCache roots = DocumentsApplication.getRootsCache();
            RootInfo primaryRootInfo = roots.getPrimaryRoot();
            if (null != primaryRootInfo) {
                mRootInfos.add(primaryRootInfo);
            }
            ArrayList<RootInfo> secondaryRootInfos = roots.getAllSecondaryRoot();
            if (!DebugUtils.isCollectionEmpty(secondaryRootInfos)) {
                mRootInfos.addAll(secondaryRootInfos);
            }
            return mRootInfos;
        }
        return mRootInfos;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateDirectoryEvent(CreateDirectoryEvent event) {
        // Delivered on the main thread, so views and the loader can be touched here. On success
        // the created folder is opened at once by pushing it and reloading, so a following OK
        // picks it.
        if (event.succeed) {
            mCurrentDocumentInfo = event.documentInfo;
            mDocumentStack.push(mCurrentDocumentInfo);
            restartLoader();
        } else {
            Toast.makeText(getContext(), R.string.create_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_view_file_directory, container, false);

        List<RootInfo> rootInfoList = getRootInfos();
        // Start at the first root; an empty or missing list leaves mCurrentRootInfo null.
        mCurrentRootInfo = DebugUtils.isCollectionEmpty(rootInfoList) ? null : rootInfoList.get(0);
        if (mCurrentRootInfo == null) {
            // Without a root there is nothing to browse. The dialog is dismissed, the host is told
            // through onCreateDialogFailed, and the bare view is returned with no listeners or
            // adapter set, which is why mInitFailed guards the later lifecycle steps.
            mInitFailed = true;
            Crashlytics.logException(new IllegalStateException("Not get primary or secondary root info"));
            dismissSafely(getActivity());
            FragmentActivity activity = getActivity();
            if (activity instanceof ChooseDirectoryListener) {
                ((ChooseDirectoryListener) activity).onCreateDialogFailed();
            }
            return view;
        }

        mEmptyView = view.findViewById(R.id.empty_view);
        mVerticalLine = view.findViewById(R.id.v_vertical_line);

        mBackImageView = view.findViewById(R.id.iv_back);
        mCreateFolderImageView = view.findViewById(R.id.iv_create_folder);
        mShortPathTextView = view.findViewById(R.id.tv_directory_path);
        mBackImageView.setOnClickListener(mOnClickListener);
        mCreateFolderImageView.setOnClickListener(mOnClickListener);

        mOkTextView = view.findViewById(R.id.tv_ok);
        mOkTextView.setTextColor(SettingsActivity.getPrimaryColor());
        mOkTextView.setOnClickListener(mOnClickListener);

        TextView cancelTextView = view.findViewById(R.id.tv_cancel);
        cancelTextView.setTextColor(SettingsActivity.getPrimaryColor());
        cancelTextView.setOnClickListener(mOnClickListener);

        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.choose_path);
        // The application context is given to the divider, layout manager and adapter, so none of
        // them receives the activity as context.
        Context context = getContext().getApplicationContext();
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, RecyclerView.VERTICAL);
        mRecyclerView = view.findViewById(R.id.recyclerview);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        mDocumentsAdapter = new DocumentsAdapter(context);
        // DocumentsListener carries this fragment to the adapter, whose rows use it to reach the
        // empty view, the stack and restartLoader.
        mDocumentsAdapter.setDocumentsAdapterListener(new DocumentsListener(this));
        mRecyclerView.setAdapter(mDocumentsAdapter);

        // A fresh stack holding only the start root, so backing out of that root leads to
        // showRoots.
        mDocumentStack = new DocumentStack();

        mCurrentDocumentInfo = buildDocumentInfoForRootInfo(mCurrentRootInfo);
        mDocumentStack.push(mCurrentDocumentInfo);

        // The check avoids a second register for the same object, which EventBus refuses with an
        // exception.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Skipped after a failed start because register was never called.
        if(!mInitFailed){
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Close the dialog whenever the host pauses, but for the card's permission screen.
        super.onPause();
        if (!mRequestingPermission) {
            dismissSafely(getActivity());
        }
        // The flag is cleared after every pause, so only the one pause caused by
        // takeCardUriPermission is spared and the next pause dismisses again.
        mRequestingPermission = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!mInitFailed) {
            // First listing of the start root; after a failed start there are no views to fill.
            restartLoader();
        }
    }

    /**
     * Updates ShortPathTextView.
     * <p>
     * Resets loader.
     */
    public final void restartLoader() {
        if (null != mCurrentDocumentInfo) {
            // The path label changes before the load begins, so it already shows the new folder
            // while rows are loading.
            mShortPathTextView.setText(mCurrentDocumentInfo.path);
        }

        // Without an activity no load is started, though the path label above is still updated.
        if (getActivity() == null) {
            return;
        }

        // Id 3 is reused on every call, so a new loader for mCurrentDocumentInfo replaces any
        // earlier one under that id.
        LoaderManager.getInstance(this).restartLoader(3, null, mCallbacks);
    }

    /**
     * Shows all roots in RecyclerView.
     */
    public final void showRoots() {
        // There is no folder to choose while roots are listed, so the path bar and OK are hidden;
        // onLoadFinished and the back handler show them again.
        mCreateFolderImageView.setVisibility(View.INVISIBLE);
        mBackImageView.setVisibility(View.INVISIBLE);
        mShortPathTextView.setVisibility(View.INVISIBLE);
        mOkTextView.setVisibility(View.GONE);
        mVerticalLine.setVisibility(View.GONE);

        // Built once and reused on later visits to the root list.
        if (null == mRootAdapter) {
            mRootAdapter = new RootAdapter(getRootInfos());
            mRootAdapter.setOnItemClickListener(((position, rootInfo) -> {
                // mCurrentRootInfo is set before buildDocumentInfoForRootInfo, which takes the
                // path from that field.
                mCurrentRootInfo = rootInfo;
                mCurrentDocumentInfo = buildDocumentInfoForRootInfo(rootInfo);
                mDocumentStack.push(mCurrentDocumentInfo);
                restartLoader();
            }));
        }
        mRecyclerView.setAdapter(mRootAdapter);
    }

    /**
     * Callback of Loader.
     */
    public LoaderManager.LoaderCallbacks<DirectoryResult> mCallbacks
            = new LoaderManager.LoaderCallbacks<DirectoryResult>() {
        @Override
        public Loader<DirectoryResult> onCreateLoader(int id, Bundle args) {
            // Locks navigation until onLoadFinished or onLoaderReset unlocks it.
            mIsClickable = false;
            mBackImageView.setClickable(mIsClickable);
            // Lists the children of the current folder, addressed by its authority and document
            // id.
            Uri uri = DebugUtils.buildChildDocumentsUri(
                    mCurrentDocumentInfo.authority, mCurrentDocumentInfo.documentId);
            return new DirectoryLoader(
                    getContext(), 1, mCurrentRootInfo, mCurrentDocumentInfo, uri);
        }

        @Override
        public void onLoadFinished(Loader<DirectoryResult> loader, DirectoryResult result) {
            // A result can arrive after the fragment is detached; then the views are left alone.
            if (!isAdded()) {
                return;
            }
            // Restores the controls that showRoots hid.
            mCreateFolderImageView.setVisibility(View.VISIBLE);
            mBackImageView.setVisibility(View.VISIBLE);
            mShortPathTextView.setVisibility(View.VISIBLE);
            mOkTextView.setVisibility(View.VISIBLE);
            mVerticalLine.setVisibility(View.VISIBLE);
            mDocumentsAdapter.swapResult(result);
            // Setting the adapter again replaces RootAdapter if the root list was showing.
            mRecyclerView.setAdapter(mDocumentsAdapter);
            mIsClickable = true;
            mBackImageView.setClickable(mIsClickable);
        }

        @Override
        public void onLoaderReset(Loader<DirectoryResult> loader) {
            // A null result leaves zero rows, which also makes swapResult show the empty view.
            mDocumentsAdapter.swapResult(null);
            mRecyclerView.setAdapter(mDocumentsAdapter);
            mIsClickable = true;
            mBackImageView.setClickable(mIsClickable);
        }
    };

    /**
     * Click listener for BackImageView, CreateFolderImageView, OkTextView and CancelTextView.
     */
    public final View.OnClickListener mOnClickListener = v -> {
        FragmentActivity activity = getActivity();
        switch (v.getId()) {
            case R.id.iv_back:
                // An empty stack just shows the roots again. For a stack [root, A, B], B is popped
                // and A becomes current and is reloaded. When peek yields null after the pop, the
                // roots are listed instead.
                if (mDocumentStack.size() == 0) {
                    showRoots();
                } else {
                    mDocumentStack.pop();
                    mCurrentDocumentInfo = mDocumentStack.peek();
                    if (mCurrentDocumentInfo == null) {
                        showRoots();
                    } else {
                        mCreateFolderImageView.setVisibility(View.VISIBLE);
                        mBackImageView.setVisibility(View.VISIBLE);
                        mShortPathTextView.setVisibility(View.VISIBLE);
                        mOkTextView.setVisibility(View.VISIBLE);
                        mVerticalLine.setVisibility(View.VISIBLE);
                        restartLoader();
                    }
                }

                // Keeps the label in step even on the paths where restartLoader is not called.
                if (mCurrentDocumentInfo != null) {
                    mShortPathTextView.setText(mCurrentDocumentInfo.path);
                }
                break;
            case R.id.iv_create_folder:
                String documentId = mCurrentDocumentInfo.documentId;
                // A folder the app cannot yet write starts the permission flow instead of creating
                // anything. The flag keeps onPause from closing the dialog, and the user taps
                // create again on return.
                if (DocumentsApplication.getSAFManager(getContext()).needToRequestWritePermission(documentId)) {
                    mRequestingPermission = true;
                    SAFManager.takeCardUriPermission(getActivity(), mCurrentRootInfo, mCurrentDocumentInfo);
                    return;
                }

                DocumentInfo dir = mCurrentDocumentInfo;
                // The parent folder goes in under "current_document"; the outcome comes back as a
                // CreateDirectoryEvent handled in onCreateDirectoryEvent.
                CommonCreateDirectoryFragment createFragment = new CommonCreateDirectoryFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("current_document", dir);
                createFragment.setArguments(bundle);
                createFragment.showSafely(getActivity(), "CommonCreateDirectoryFragment");
                break;
            case R.id.tv_ok:
                // Dismiss first, then report the current folder; an activity that does not
                // implement ChooseDirectoryListener gets no callback.
                dismissSafely(activity);
                if (activity instanceof ChooseDirectoryListener) {
                    ((ChooseDirectoryListener) activity).onChooseDirectory(mCurrentDocumentInfo);
                }
                break;
            case R.id.tv_cancel:
                // Cancel closes the dialog and reports that nothing was chosen.
                dismissSafely(activity);
                if (activity instanceof ChooseDirectoryListener) {
                    ((ChooseDirectoryListener) activity).onCancelClick();
                }
                break;
            default:
                break;
        }
    };

    /**
     * RecyclerView adapter for showing doc in a RecyclerView.
     */
    public static class DocumentsAdapter extends RecyclerView.Adapter {

        public IconHelper mIconHelper;
        public Cursor mCursor;
        /**
         * Row count cached at swap time; zero when there is no cursor.
         */
        public int mCursorCount;
        public DocumentsAdapterListener mDocumentsAdapterListener;

        public interface DocumentsAdapterListener {
        }

        public void setDocumentsAdapterListener(DocumentsAdapterListener listener) {
            mDocumentsAdapterListener = listener;
        }

        public DocumentsAdapter(Context context) {
            mIconHelper = new IconHelper(context.getApplicationContext(), 1);
        }

        public void swapResult(final DirectoryResult result) {
            mCursor = result != null ? result.cursor : null;
            mCursorCount = mCursor != null ? mCursor.getCount() : 0;
            notifyDataSetChanged();
            // The listener is cast to DocumentsListener to reach the fragment's empty view.
            if (mDocumentsAdapterListener != null) {
                // The empty view is shown only when there is nothing to list.
                ((DocumentsListener) mDocumentsAdapterListener).getFragment().mEmptyView
                        .setVisibility(mCursorCount == 0 ? View.VISIBLE : View.GONE);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_list, parent, false);
            return new ListItemViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mCursorCount;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ListItemViewHolder viewHolder = (ListItemViewHolder) holder;
            Cursor item = null;
            if (mCursor != null) {
                // The one cursor is moved to this row before fromCursor reads it, so each bind
                // reads its own row.
                mCursor.moveToPosition(position);
                item = mCursor;
            }
            // A new DocumentInfo for each bind: the one of a tapped row stays on the stack.
            viewHolder.documentInfo = DocumentInfo.fromCursor(item,
                    DocumentInfo.getCursorString(item, "android:authority"));
            mIconHelper.load(viewHolder.documentInfo, viewHolder.thumbImageView, viewHolder.mimeImageView);
            DocumentInfo documentInfo = viewHolder.documentInfo;
            // Folders other than albums get the light theme tint; files and albums keep their
            // icon's own colors.
            if (!documentInfo.isDirectory() || documentInfo.isAlbum()) {
                viewHolder.mimeImageView.setColorFilter(null);
            } else {
                viewHolder.mimeImageView.setColorFilter(FEUtil.getLightColor(SettingsActivity.getPrimaryColor()));
            }

            // Names that FEUtil.isInvisibleFile flags get a faded icon, alpha 0.3 against 1.0 for
            // the rest.
            boolean hasHiddenFilesPrefix = FEUtil.isInvisibleFile(documentInfo.displayName);
            viewHolder.mimeImageView.setAlpha(hasHiddenFilesPrefix ? 0.3f : 1.0f);

            viewHolder.titleTextView.setText(viewHolder.documentInfo.displayName);
            // This picker never shows a selection mark.
            viewHolder.signSelectImageView.setVisibility(View.GONE);
        }

        private class ListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView mimeImageView;
            public ImageView thumbImageView;
            public TextView titleTextView;
            public ImageView signSelectImageView;
            public DocumentInfo documentInfo;

            public ListItemViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                // Replaced with the row's own DocumentInfo each time the holder is bound.
                documentInfo = new DocumentInfo();
                mimeImageView = itemView.findViewById(R.id.icon_mime);
                thumbImageView = itemView.findViewById(R.id.icon_thumb);
                titleTextView = itemView.findViewById(android.R.id.title);
                signSelectImageView = itemView.findViewById(R.id.sign_select);
            }

            @Override
            public void onClick(View v) {
                if (mDocumentsAdapterListener != null) {
                    // The info from this row's last bind. A tap on a file, or any tap during a
                    // load, does nothing.
                    DocumentInfo documentInfo = this.documentInfo;
                    ChooseDirectoryFragment fragment = ((DocumentsListener) mDocumentsAdapterListener).getFragment();
                    // Only directories can be opened, and only while no load is running.
                    if (fragment.mIsClickable && documentInfo.isDirectory()) {
                        fragment.mCurrentDocumentInfo = documentInfo;
                        fragment.mDocumentStack.push(fragment.mCurrentDocumentInfo);
                        fragment.restartLoader();
                    }
                }
            }
        }
    }

    /**
     * Adapter for mount point list.
     */
    private static class RootAdapter extends RecyclerView.Adapter {
        public OnItemClickListener mOnItemClickListener;
        public List<RootInfo> mRootInfos;

        interface OnItemClickListener {
            public void onItemClick(int position, RootInfo rootInfo);
        }

        public RootAdapter(List<RootInfo> rootInfos) {
            mRootInfos = rootInfos;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_list, parent, false);
            return new RootViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows.
            return null == mRootInfos ? 0 : mRootInfos.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RootViewHolder rootViewHolder = (RootViewHolder) holder;
            RootInfo rootInfo = mRootInfos.get(position);
            rootViewHolder.titleTextView.setText(rootInfo.title);
            // Every root gets the same folder icon with the theme tint.
            rootViewHolder.mimeImageView.setImageResource(R.drawable.ic_vector_folder);
            rootViewHolder.mimeImageView
                    .setColorFilter(FEUtil.getLightColor(SettingsActivity.getPrimaryColor()));
        }

        private class RootViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView titleTextView;
            public ImageView mimeImageView;

            public RootViewHolder(@NonNull View itemView) {
                super(itemView);
                mimeImageView = itemView.findViewById(R.id.icon_mime);
                titleTextView = itemView.findViewById(android.R.id.title);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The root is read from the list at tap time, at the holder's current adapter
                    // position.
                    int adapterPosition = getAdapterPosition();
                    mOnItemClickListener.onItemClick(adapterPosition, mRootInfos.get(adapterPosition));
                }
            }
        }
    }

    /**
     * Implemented by the host activity. The fragment checks it with instanceof, so a host without
     * it gets no callbacks.
     */
    public interface ChooseDirectoryListener {

        /**
         * Receives mCurrentDocumentInfo as it was when OK was pressed.
         */
        void onChooseDirectory(DocumentInfo documentInfo);

        void onCancelClick();

        /**
         * Called when no root was found and the dialog has already dismissed itself.
         */
        void onCreateDialogFailed();
    }
}
