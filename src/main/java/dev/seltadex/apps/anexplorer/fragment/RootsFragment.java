/*
 * Fills an expandable list with the roots of the roots cache, grouped by RootsExpandableAdapter
 * and kept fully expanded. Roots are read again on every resume and whenever the external storage
 * provider reports a change at its roots Uri. The first read builds the adapter, and later reads
 * hand it the new roots. Each child row is an Item that inflates or reuses its own view, and
 * tapping a RootItem passes its root to a DocumentsActivity host. The observer is registered with
 * the view and removed with it.
 */
package dev.seltadex.apps.anexplorer.fragment;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dev.seltadex.apps.anexplorer.DocumentsActivity;
import dev.seltadex.apps.anexplorer.DocumentsApplication;
import dev.seltadex.apps.anexplorer.adapter.RootsExpandableAdapter;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * The roots drawer: the roots of the roots cache in their groups, all expanded; picking one shows
 * it on the main screen. Its rows are Items that build their own views.
 */
public class RootsFragment extends Fragment {

    public ExpandableListView mList;
    public RootsExpandableAdapter mAdapter;
    /** The provider reports rebuilt roots (a bookmark added): the open drawer shows them at once. */
    private final ContentObserver mRootsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            showRoots();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = (ExpandableListView) inflater.inflate(R.layout.fragment_roots, container, false);
        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Groups stay expanded.
                return true;
            }
        });
        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Only RootItem rows, bookmarks included as a subclass, pick a root; other items,
                // or a host that is not a DocumentsActivity, leave the click consumed with no
                // effect.
                final Object item = mAdapter.getChild(groupPosition, childPosition);
                if (item instanceof RootItem && getActivity() instanceof DocumentsActivity) {
                    ((DocumentsActivity) getActivity()).onRootPicked(((RootItem) item).root);
                }
                return true;
            }
        });
        // With false, only changes reported for the roots Uri itself arrive, not those of Uris
        // below it.
        getActivity().getContentResolver().registerContentObserver(DocumentsContract.buildRootsUri(RootInfo.EXTERNAL_STORAGE_AUTHORITY), false, mRootsObserver);
        return mList;
    }

    @Override
    public void onResume() {
        super.onResume();
        showRoots();
    }

    /** Reads the roots again on each return and on each change, so that a new bookmark shows. */
    private void showRoots() {
        if (mAdapter == null) {
            // First call for a view: a new adapter is made for the new list.
            mAdapter = new RootsExpandableAdapter(getActivity(), DocumentsApplication.getRootsCache(getActivity()).getRoots(), null);
            mList.setAdapter(mAdapter);
        } else {
            // Later calls reuse the adapter and give it the current roots.
            mAdapter.processRoots(DocumentsApplication.getRootsCache(getActivity()).getRoots());
            mAdapter.notifyDataSetChanged();
        }
        // Every group is expanded again after each read, so groups added by a refresh open too.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mList.expandGroup(i);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so changes stop arriving once the view is
        // gone.
        getActivity().getContentResolver().unregisterContentObserver(mRootsObserver);
        // Dropped with the view, so showRoots builds a new adapter for the next one.
        mAdapter = null;
    }

    /**
     * The icon of a root whose provider gives none.
     */
    public static int getRootIcon(RootInfo root) {
        // The first matching check wins; for example, a root that is both an apps root and a
        // recents root gets the apps icon. Anything that matches nothing gets the storage icon.
        if (root.isImages()) {
            return R.drawable.ic_root_images;
        } else if (root.isVideos()) {
            return R.drawable.ic_root_videos;
        } else if (root.isApps() || root.isAppBackupFolder()) {
            return R.drawable.ic_root_apps;
        } else if (root.isRecents() || root.isHome()) {
            return R.drawable.ic_root_recent;
        } else if (RootInfo.isBookmark(root)) {
            return R.drawable.ic_root_bookmark;
        } else if (root.isRecycleBin()) {
            return R.drawable.ic_menu_delete;
        }
        return R.drawable.ic_root_storage;
    }

    public static abstract class Item {
        public abstract View getView(View convertView, ViewGroup parent);
    }

    public static class RootItem extends Item {
        public final RootInfo root;

        public RootItem(RootInfo root) {
            this.root = root;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            // A recycled row is reused; only a missing one is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_root, parent, false);
            }
            final ImageView icon = convertView.findViewById(android.R.id.icon);
            final TextView title = convertView.findViewById(android.R.id.title);
            final TextView summary = convertView.findViewById(android.R.id.summary);
            // The provider's icon is used when set; 0 means none, and getRootIcon picks one.
            icon.setImageResource(root.icon != 0 ? root.icon : getRootIcon(root));
            title.setText(root.title);
            summary.setText(root.summary);
            // A null summary hides its line.
            summary.setVisibility(root.summary == null ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    /**
     * Adds nothing to RootItem, so a bookmark row picks its root like any other.
     */
    public static class BookmarkItem extends RootItem {
        public BookmarkItem(RootInfo root) {
            super(root);
        }
    }
}
