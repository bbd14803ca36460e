/*
 * Shows a picker dialog for choosing a destination folder, then runs a file operation, chosen by
 * the action code in the arguments, on the selected documents with that folder as the target. The
 * folder being viewed is the top of mDocumentStack and is held in mCurrentDocumentInfo;
 * restartLoader lists its children through a DirectoryLoader into DocumentsAdapter. Tapping a
 * folder pushes it, back pops it, and an empty stack swaps in RootAdapter to list the storage
 * roots. A new folder arrives through an EventBus CreateDirectoryEvent and is pushed like a tapped
 * one. OK starts a FileOperationTask whose listener shows progress, reports the result, closes the
 * dialog and asks a DocumentsActivity host to refresh.
 */
package dev.seltadex.apps.anexplorer.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.common.util.NavUtils;
import com.welvelix.common.util.DebugUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.welvelix.common.AsyncTaskHighPriority;
import com.welvelix.common.ThLog;
import com.welvelix.common.ui.dialog.ProgressDialogFragment;

import dev.seltadex.apps.anexplorer.DocumentsActivity;
import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.common.FileOperationTask;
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

public class FileOperationDialogFragment extends BaseFileOperationDialogFragment {
    public static final ThLog gDebug = ThLog.fromClass(FileOperationDialogFragment.class);

    /**
     * Action code from the "action" argument, read again in onCreateView with the same default;
     * passed to the base class helpers for the title, progress text, toasts and the task.
     */
    public int mAction = 1;

    public RecyclerView mRecyclerView;
    public ImageView mBackImageView;
    public ImageView mCreateFolderImageView;
    public TextView mShortPathTextView;
    public View mVerticalLine;
    public View mEmptyView;
    public TextView mOkTextView;

    /**
     * Path of folders the user has entered, with the visible folder on top; back pops it and every
     * folder entered is pushed.
     */
    public DocumentStack mDocumentStack;
    public RootInfo mCurrentRootInfo;
    public DocumentInfo mCurrentDocumentInfo;

    /**
     * False while a directory load is running, so folder taps and the back button are ignored
     * until onLoadFinished or onLoaderReset sets it again.
     */
    public boolean mIsClickable = true;
    public DocumentsAdapter mDocumentsAdapter;
    public ArrayList<DocumentInfo> mSelectedDocuments;

    /**
     * Set when no storage root exists, so onViewCreated and onDestroyView skip the loader,
     * EventBus and task work, none of which was set up.
     */
    public boolean mInitFailed;
    /**
     * Set while the card's permission screen that create folder asks for is up; that pause keeps
     * the dialog, so the user can create the folder on return.
     */
    public boolean mRequestingPermission = false;

    /**
     * Cache for getRootInfos, filled once and shared with RootAdapter.
     */
    public List<RootInfo> mRootInfos = new ArrayList<>();
    public RootAdapter mRootAdapter;

    /**
     * The running operation; while it is non-null onPause keeps the dialog open.
     */
    public FileOperationTask mFileOperationTask;

    /**
     * Hands the action and the selected documents over in the argument bundle, where onCreateView
     * reads them back under the same keys.
     */
    public static FileOperationDialogFragment newInstance(int action, ArrayList<DocumentInfo> docInfos) {
        FileOperationDialogFragment fragment = new FileOperationDialogFragment();
        Bundle args = new Bundle();
        args.putInt("action", action);
        args.putParcelableArrayList("selected_document", docInfos);
        fragment.setArguments(args);
        return fragment;
    }

    public FileOperationDialogFragment() {
        mInitFailed = false;
    }

    /**
     * Builds a directory entry for the top of a root from its authority and document id. The path
     * is taken from mCurrentRootInfo, not from the argument, so callers must set mCurrentRootInfo
     * to the same root first, as onCreateView and the root tap in showRoots do.
     */
    public final DocumentInfo buildDocumentInfoForRootInfo(RootInfo rootInfo) {
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.mimeType = "vnd.android.document/directory";
        documentInfo.documentId = rootInfo.documentId;
        documentInfo.authority = rootInfo.authority;

        documentInfo.path = mCurrentRootInfo.path;
        documentInfo.derivedUri = DebugUtils.buildDocumentUri(documentInfo.authority, documentInfo.documentId);
        return documentInfo;
    }

    /**
     * Returns the cached roots once any were found; otherwise adds the primary root, if any,
     * followed by all secondary roots. If both are missing the list stays empty and the next call
     * looks again.
     */
    public final List<RootInfo> getRootInfos() {
        if(!DebugUtils.isCollectionEmpty(mRootInfos)) {
            return mRootInfos;
        }
        RootsCache rootsCache = DocumentsApplication.getRootsCache();
        RootInfo primaryRoot = rootsCache.getPrimaryRoot();
        if(primaryRoot != null){
            mRootInfos.add(primaryRoot);
        }
        ArrayList<RootInfo> secondaryRoots = rootsCache.getAllSecondaryRoot();
        if(!DebugUtils.isCollectionEmpty(secondaryRoots)) {
            mRootInfos.addAll(secondaryRoots);
        }
        return mRootInfos;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_view_file_directory, container, false);
        List<RootInfo> rootInfos = getRootInfos();
        // The first root is the starting location, which is the primary root whenever one exists.
        mCurrentRootInfo = DebugUtils.isCollectionEmpty(rootInfos) ? null : rootInfos.get(0);
        // With no root the dialog cannot browse, so it logs, closes itself and returns the bare
        // layout without any listeners.
        if (mCurrentRootInfo == null) {
            mInitFailed = true;
            Crashlytics.logException(new IllegalStateException("Not get primary or secondary root info"));
            dismissSafely(getActivity());

            return view;
        }
        Bundle arguments = getArguments();
        mSelectedDocuments = arguments.getParcelableArrayList("selected_document");
        mAction = arguments.getInt("action", 1);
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

        TextView titleTextView = view.findViewById(R.id.tv_title);
        String title = getTitle(mAction, getContext().getApplicationContext());
        titleTextView.setText(title);

        initRecyclerView(view);
        // The stack starts with the root's top folder alone; one back tap from there empties it
        // and shows the roots list.
        mDocumentStack = new DocumentStack();
        mCurrentDocumentInfo = buildDocumentInfoForRootInfo(mCurrentRootInfo);
        mDocumentStack.push(mCurrentDocumentInfo);

        // The registration check keeps a second onCreateView from registering this instance twice
        // with EventBus.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if(!mInitFailed) {
            EventBus.getDefault().unregister(this);
            // The listener is detached before cancelling so a task that still finishes cannot call
            // back into a destroyed view.
            if(mFileOperationTask != null) {
                mFileOperationTask.mFileOperationTaskListener = null;
                mFileOperationTask.cancel(true);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(!mInitFailed) {
            // Starts the first listing of the root folder pushed in onCreateView.
            restartLoader();
        }
    }

    @Override
    public void onPause() {
        // The dialog does not outlive a pause, but for the card's permission screen and for a
        // started operation, which closes it when done: it is dismissed after the usual pause.
        super.onPause();
        if (!mRequestingPermission && mFileOperationTask == null) {
            dismissSafely(getActivity());
        }
        // The flag covers one pause only, so a later pause after returning from the permission
        // screen closes the dialog as usual.
        mRequestingPermission = false;
    }

    /**
     * Sets up the folder list with a vertical divider and a DocumentsAdapter whose listener
     * toggles the empty view and moves into a tapped folder.
     */
    public final void initRecyclerView(View view) {
        Context applicationContext = getContext().getApplicationContext();
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(applicationContext, RecyclerView.VERTICAL);
        mRecyclerView = view.findViewById(R.id.recyclerview);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(applicationContext));

        mDocumentsAdapter = new DocumentsAdapter(applicationContext);
        mDocumentsAdapter.setDocumentsAdapterListener(new DocumentsAdapter.DocumentsAdapterListener() {
            @Override
            public void onShowEmptyView(boolean isEmpty) {
                mEmptyView.setVisibility(isEmpty?View.VISIBLE:View.GONE);
            }

            @Override
            public void onDocumentClick(DocumentInfo docInfo) {
                // Files are ignored, and so are taps during a load; a tapped folder becomes
                // current and is pushed before reloading.
                if(mIsClickable && docInfo.isDirectory()) {
                    mCurrentDocumentInfo = docInfo;
                    mDocumentStack.push(mCurrentDocumentInfo);
                    restartLoader();
                }
            }
        });
        mRecyclerView.setAdapter(mDocumentsAdapter);
    }

    /**
     * The path label is updated at once, before the load ends. Loader id 2 is reused on every
     * call, so a new call drops any unfinished load and lists only the latest
     * mCurrentDocumentInfo.
     */
    public final void restartLoader() {
        if(mCurrentDocumentInfo != null) {
            mShortPathTextView.setText(mCurrentDocumentInfo.path);
        }
        // No activity means the fragment is detached and the loader cannot be started.
        if (getActivity() == null) {
            return;
        }
        LoaderManager.getInstance(this).restartLoader(2,
                null, mCallbacks);
    }

    public LoaderManager.LoaderCallbacks<DirectoryResult> mCallbacks =
            new LoaderManager.LoaderCallbacks<DirectoryResult>() {
        @Override
        public Loader<DirectoryResult> onCreateLoader(int id, Bundle args) {
            // Navigation is locked while this load runs; the listing is the children of
            // mCurrentDocumentInfo under the current root.
            mIsClickable = false;
            mBackImageView.setClickable(mIsClickable);

            final Uri uri = DebugUtils.buildChildDocumentsUri(
                    mCurrentDocumentInfo.authority, mCurrentDocumentInfo.documentId);
            return new DirectoryLoader(
                    getContext(), 1,
                    mCurrentRootInfo, mCurrentDocumentInfo, uri);
        }

        @Override
        public void onLoadFinished(Loader<DirectoryResult> loader, DirectoryResult result) {
            // A result reaching a fragment that is no longer added is dropped, and in that case
            // mIsClickable also stays false.
            if(isAdded()) {
                // Shows again the header controls that showRoots hides, since a root tap leads
                // straight to a load.
                mCreateFolderImageView.setVisibility(View.VISIBLE);
                mBackImageView.setVisibility(View.VISIBLE);
                mShortPathTextView.setVisibility(View.VISIBLE);
                mOkTextView.setVisibility(View.VISIBLE);
                mVerticalLine.setVisibility(View.VISIBLE);

                mDocumentsAdapter.swapResult(result);
                // The adapter is set again because the list may still be showing RootAdapter after
                // the roots screen.
                mRecyclerView.setAdapter(mDocumentsAdapter);

                mIsClickable = true;
                mBackImageView.setClickable(mIsClickable);
            }
        }

        @Override
        public void onLoaderReset(Loader<DirectoryResult> loader) {
            // A reset clears the list, shows the empty view and unlocks navigation.
            mDocumentsAdapter.swapResult(null);
            mRecyclerView.setAdapter(mDocumentsAdapter);

            mIsClickable =  true;
            mBackImageView.setClickable(mIsClickable);
        }
    };

    public final View.OnClickListener mOnClickListener = (View view) -> {
        int id = view.getId();
        switch (id) {
            case R.id.iv_back:
                // Back pops the current folder and shows its parent. For example with a stack of
                // root then Music, back pops Music and reloads root; a second back pops root, peek
                // yields null and the roots list appears.
                if(mDocumentStack.size() == 0) {
                    showRoots();
                }else {
                    mDocumentStack.pop();
                    mCurrentDocumentInfo = mDocumentStack.peek();
                    if(mCurrentDocumentInfo == null){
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

                // After the roots list mCurrentDocumentInfo is null, so the label keeps its last
                // path until a root is chosen.
                if(mCurrentDocumentInfo != null){
                    mShortPathTextView.setText(mCurrentDocumentInfo.path);
                }

                break;

            case R.id.iv_create_folder:
                // For a location needing card access, the permission screen is started and
                // mRequestingPermission keeps the dialog through the pause, so the user can tap
                // create again on return.
                if (shouldRequestSDCardPermission(mCurrentDocumentInfo.documentId)) {
                    mRequestingPermission = true;
                    SAFManager.takeCardUriPermission(getActivity(), mCurrentRootInfo, mCurrentDocumentInfo);
                } else {
                    // The new folder is created by a separate dialog given the current folder; its
                    // result comes back through onCreateDirectoryEvent.
                    CommonCreateDirectoryFragment createDirectoryFragment = new CommonCreateDirectoryFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("current_document", mCurrentDocumentInfo);
                    createDirectoryFragment.setArguments(args);
                    createDirectoryFragment.showSafely(getActivity(), "CommonCreateDirectoryFragment");
                }
                break;

            case R.id.tv_cancel:
                dismissSafely(getActivity());
                break;

            case R.id.tv_ok:
                // The application context is passed to the task so it does not hold this dialog's
                // activity.
                Context context = getContext();
                if(context == null) {
                    break;
                }
                context = context.getApplicationContext();
                // Unlike create folder, OK closes the dialog after asking for card access, so the
                // user must start the operation again.
                if (shouldRequestSDCardPermission(mCurrentDocumentInfo.documentId)) {
                    SAFManager.takeCardUriPermission(getActivity(), mCurrentRootInfo, mCurrentDocumentInfo);
                    dismissSafely(getActivity());
                    break;
                }

                // An operation needs a target path; without one the user sees a toast and the
                // details are logged.
                if(mCurrentDocumentInfo == null || TextUtils.isEmpty(mCurrentDocumentInfo.path)) {
                    Toast.makeText(getContext(), R.string.can_not_perform_this_action, Toast.LENGTH_SHORT).show();
                    String detailErrorInfo = mCurrentDocumentInfo == null ? "Target documentInfo is null" :
                            "Target documentInfo path is null, documentId: " + mCurrentDocumentInfo.documentId + ", uri: " + mCurrentDocumentInfo.derivedUri;
                    gDebug.e(detailErrorInfo);
                    break;

                }
                // Only one task runs at a time: a previous one is detached and cancelled before
                // the new one replaces it.
                if(mFileOperationTask != null) {
                    mFileOperationTask.mFileOperationTaskListener = null;
                    mFileOperationTask.cancel(true);
                }
                // The base class builds the task for mAction from the selected documents, the
                // chosen folder and the context.
                mFileOperationTask = getFileOperationTask(mAction, mSelectedDocuments, mCurrentDocumentInfo, context);

                mFileOperationTask.mFileOperationTaskListener = this.mFileOperationTaskListener;
                // Runs the task through the helper's parallel executor; its start and done
                // callbacks drive the progress dialog and the closing of this one.
                AsyncTaskHighPriority.executeParallel(mFileOperationTask);
                break;
        }
    };

    /**
     * Switches the list to the storage roots and hides the path header, back, create and OK
     * controls, since no folder is chosen. The adapter is built once and reused, sharing the
     * cached root list.
     */
    public final void showRoots() {
        mCreateFolderImageView.setVisibility(View.INVISIBLE);
        mBackImageView.setVisibility(View.INVISIBLE);
        mShortPathTextView.setVisibility(View.INVISIBLE);
        mOkTextView.setVisibility(View.GONE);
        mVerticalLine.setVisibility(View.GONE);
        if(mRootAdapter == null) {
            mRootAdapter = new RootAdapter(getRootInfos());
            // A tapped root becomes the current root before its top folder is built, as
            // buildDocumentInfoForRootInfo reads its path, and is then pushed and loaded.
            mRootAdapter.mOnItemClickListener = (position, rootInfo) -> {
                mCurrentRootInfo = rootInfo;
                mCurrentDocumentInfo = buildDocumentInfoForRootInfo(rootInfo);
                mDocumentStack.push(mCurrentDocumentInfo);
                restartLoader();
            };
        }
        mRecyclerView.setAdapter(mRootAdapter);
    }

    /**
     * Delivered on the main thread; on success the new folder is entered by pushing it, as if it
     * had been tapped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateDirectoryEvent(CreateDirectoryEvent event) {
        if (event.succeed) {
            mCurrentDocumentInfo = event.documentInfo;
            mDocumentStack.push(mCurrentDocumentInfo);
            restartLoader();
        }else {
            Toast.makeText(getContext(), R.string.create_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a progress dialog while the operation runs, then replaces it with a result toast and
     * closes the picker.
     */
    public final FileOperationTask.FileOperationTaskListener mFileOperationTaskListener = new FileOperationTask.FileOperationTaskListener() {
        @Override
        public void onFileOperationTaskStart() {
            gDebug.d("onFileOperationTaskStart");
            if(getContext() == null) {
                return;
            }
            ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(getContext());
            Context applicationContext = getContext().getApplicationContext();
            builder.setMessage(getProgressMessage(mAction, applicationContext));
            // The progress dialog cannot be cancelled by the user; it is found and dismissed by
            // the "ProgressDialogFragment" tag when the task ends.
            builder.setCancelable(false);
            ProgressDialogFragment pdf = builder.create("");
            pdf.showSafely(getActivity(), "ProgressDialogFragment");
        }
        @Override
        public void onFileOperationTaskDone(FileOperationTask.FileOperationResult result) {
            gDebug.d("onFileOperationTaskDone");

            // A detached fragment ends here, which also leaves the progress dialog shown.
            FragmentActivity activity = getActivity();
            if(activity == null) return;
            Context applicationContext = activity.getApplicationContext();
            NavUtils.dismissDialogFragment(activity, "ProgressDialogFragment");
            if (result.succeed) {
                Toast.makeText(activity, getSucceedToast(mAction, applicationContext), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, getFailedToast(mAction, applicationContext), Toast.LENGTH_LONG).show();
            }

            dismissSafely(activity);
            // Only a DocumentsActivity host is refreshed so its listing shows the moved or copied
            // files.
            if(activity instanceof DocumentsActivity) {
                DocumentsActivity documentsActivity = (DocumentsActivity) activity;
                documentsActivity.refresh(500);
            }
        }
    };

    /**
     * Lists the storage roots, all with the same tinted folder icon, and reports the tapped root
     * with its position.
     */
    private static class RootAdapter extends RecyclerView.Adapter<RootAdapter.RootViewHolder> {

        public List<RootInfo> mRootInfos;
        public OnItemClickListener mOnItemClickListener;

        public RootAdapter(List<RootInfo> rootInfoList) {
            mRootInfos = rootInfoList;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than failing.
            return mRootInfos == null ? 0 : mRootInfos.size();
        }

        @Override
        public void onBindViewHolder(RootViewHolder holder, int position) {
            RootInfo rootInfo = mRootInfos.get(position);
            holder.titleTextView.setText(rootInfo.title);
            holder.mimeImageView.setImageResource(R.drawable.ic_vector_folder);
            holder.mimeImageView.setColorFilter(FEUtil.getLightColor(SettingsActivity.getPrimaryColor()));
        }

        @Override
        public RootViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_doc_list, viewGroup, false);
            return new RootViewHolder(itemView);
        }

        private class RootViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public ImageView mimeImageView;
            public TextView titleTextView;

            public RootViewHolder(View view) {
                super(view);
                mimeImageView = view.findViewById(R.id.icon_mime);
                titleTextView = view.findViewById(android.R.id.title);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if(mOnItemClickListener != null){
                    // The position is read at tap time and used to look the root up in the shared
                    // list.
                    int position = getAdapterPosition();
                    mOnItemClickListener.onItemClick(position, mRootInfos.get(position));
                }
            }
        }

        interface OnItemClickListener{
            void onItemClick(int position, RootInfo rootInfo);
        }
    }

    /**
     * Lists the children of a folder from the loader's cursor; the row count is cached when the
     * result is swapped in.
     */
    public static class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.ListItemViewHolder> {

        public IconHelper mIconHelper;
        public DocumentsAdapterListener mDocumentsAdapterListener;
        public Cursor mCursor;
        public int mCursorCount;

        public DocumentsAdapter(Context context) {
            mIconHelper = new IconHelper(context.getApplicationContext(), 1);
        }

        @Override
        public int getItemCount() {
            return mCursorCount;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever a new cursor is swapped in.
            return position;
        }

        public void setDocumentsAdapterListener(DocumentsAdapterListener documentsAdapterListener) {
            mDocumentsAdapterListener = documentsAdapterListener;
        }

        /**
         * Accepts null, which leaves no cursor and a count of zero, so the empty view is shown.
         */
        public void swapResult(DirectoryResult result) {
            mCursor = result != null ? result.cursor : null;
            mCursorCount = mCursor != null ? mCursor.getCount() : 0;
            notifyDataSetChanged();
            if(mDocumentsAdapterListener != null){
                mDocumentsAdapterListener.onShowEmptyView(mCursorCount == 0);
            }
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {
            // Rows are read by moving the one shared cursor to the bound position; each bind
            // makes a new DocumentInfo, since the one of a tapped row stays on the stack.
            Cursor cursor = null;
            if(mCursor != null) {
                mCursor.moveToPosition(position);
                cursor = mCursor;
            }
            DocumentInfo docInfo = holder.documentInfo = DocumentInfo.fromCursor(cursor, DocumentInfo.getCursorString(cursor, "android:authority"));
            mIconHelper.load(holder.documentInfo, holder.thumbImageView, holder.mimeImageView);
            // Plain folders take the theme tint; albums and files keep their own icon colours, and
            // the filter is cleared because views are reused.
            if(docInfo.isDirectory() && !docInfo.isAlbum()) {
                holder.mimeImageView.setColorFilter(FEUtil.getLightColor(SettingsActivity.getPrimaryColor()));
            }else {
                holder.mimeImageView.setColorFilter(null);
            }
            // Entries that FEUtil counts as invisible are drawn at 30 percent opacity.
            holder.mimeImageView.setAlpha(FEUtil.isInvisibleFile(docInfo.displayName)? 0.3f : 1f);
            holder.titleTextView.setText(holder.documentInfo.displayName);
            // The selection mark is always hidden, since the picker has no selection.
            holder.signSelectImageView.setVisibility(View.GONE);
        }

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_doc_list, viewGroup, false);
            return new ListItemViewHolder(itemView);
        }

        private class ListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public ImageView mimeImageView;
            public ImageView thumbImageView;
            public ImageView signSelectImageView;
            public TextView titleTextView;
            public DocumentInfo documentInfo;

            public ListItemViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                // Starts with an empty entry until onBindViewHolder replaces it, so a tap never
                // passes null to the listener.
                documentInfo = new DocumentInfo();

                mimeImageView = view.findViewById(R.id.icon_mime);
                thumbImageView = view.findViewById(R.id.icon_thumb);
                titleTextView = view.findViewById(android.R.id.title);
                signSelectImageView = view.findViewById(R.id.sign_select);
            }

            @Override
            public void onClick(View view) {
                if(mDocumentsAdapterListener != null) {
                    mDocumentsAdapterListener.onDocumentClick(documentInfo);
                }
            }
        }

        public interface DocumentsAdapterListener{
            void onShowEmptyView(boolean isEmpty);
            void onDocumentClick(DocumentInfo docInfo);
        }
    }
}
