/*
 * Builds the navigation drawer's expandable list of storage roots. processRoots puts each RootInfo
 * into one bucket by the first check it passes, then merges the buckets into titled groups with
 * icons, and the ExpandableListView reads those groups through the group and child getters. Group
 * headers are inflated here, while each child row draws itself through RootsFragment.Item.getView.
 * The constructor runs processRoots once; running it again replaces the groups in place, but the
 * adapter does not notify its observers on its own.
 */
package dev.seltadex.apps.anexplorer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dev.seltadex.apps.anexplorer.fragment.RootsFragment;
import dev.seltadex.apps.anexplorer.model.GroupInfo;
import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RootsExpandableAdapter extends BaseExpandableListAdapter {

    public Context mContext;
    /**
     * The list object is final and never replaced; processRoots clears and refills it, so anything
     * holding this reference sees the new groups.
     */
    public final List<GroupInfo> group = new ArrayList<>();

    public RootsExpandableAdapter(Context context, Collection<RootInfo> rootInfos, Intent moreApps) {
        this.mContext = context;
        processRoots(rootInfos);
    }

    @Override
    public int getGroupCount() {
        return group.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return group.get(groupPosition).itemList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return group.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return group.get(groupPosition).itemList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds answers false: after processRoots
        // runs again the same id can name a different group or child.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupInfo groupInfo = group.get(groupPosition);
        String title = groupInfo.label;
        int iconId = groupInfo.drawableId;
        View itemView = convertView;
        // An existing row is reused when the list offers one, but icon and title are set on every
        // call because a recycled row still shows its previous group.
        if (itemView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_root_header, parent, false);
        }
        ImageView iconImageView = itemView.findViewById(R.id.iv_icon);
        TextView titleTextView = itemView.findViewById(android.R.id.title);
        Drawable drawable = ContextCompat.getDrawable(itemView.getContext(), iconId);
        iconImageView.setImageDrawable(drawable);
        titleTextView.setText(title);
        return itemView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Every child that processRoots stores is a RootsFragment.Item (a RootItem or
        // BookmarkItem), so this cast holds, and each item inflates or reuses its own row.
        return ((RootsFragment.Item)getChild(groupPosition, childPosition)).getView(convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Answering false makes the list ask about each item, and isChildSelectable answers true
        // for every child.
        return false;
    }

    public final void processRoots(Collection<RootInfo> rootInfos) {
        final List<GroupInfo> groupInfos = new ArrayList<>();
        List<RootsFragment.Item> homeItems = new ArrayList<>();
        List<RootsFragment.Item> otherItems = new ArrayList<>();
        List<RootsFragment.Item> primaryStorageItems = new ArrayList<>();
        List<RootsFragment.Item> phoneStorageItems = new ArrayList<>();
        List<RootsFragment.Item> recentStorageItems = new ArrayList<>();
        List<RootsFragment.Item> connectionsStorageItems = new ArrayList<>();
        List<RootsFragment.Item> rootedStorageItems = new ArrayList<>();
        List<RootsFragment.Item> appBackupStorageItems = new ArrayList<>();
        List<RootsFragment.Item> usbStorageItems = new ArrayList<>();
        List<RootsFragment.Item> secondaryStorageItems = new ArrayList<>();
        List<RootsFragment.Item> networkStorageItems = new ArrayList<>();
        List<RootsFragment.Item> appsStorageItems = new ArrayList<>();
        List<RootsFragment.Item> mediaItems = new ArrayList<>();
        List<RootsFragment.Item> nonMediaItems = new ArrayList<>();
        List<RootsFragment.Item> folderItems = new ArrayList<>();
        List<RootsFragment.Item> bookmarkItems = new ArrayList<>();

        // The else-if chain puts a root into only the first bucket whose check passes, so order
        // decides placement: for example, a root for which both isPhoneStorage and isStorage hold
        // ends up in phone storage, and a root that passes no check is left out of the drawer.
        for (RootInfo rootInfo : rootInfos) {
            // Sort through and group root items
            if (rootInfo.isHome())
                homeItems.add(new RootsFragment.RootItem(rootInfo));
            else if(rootInfo.isRecents()) {
                // Only the first recents root is kept; any later one is dropped so the Types group
                // never lists recents twice.
                if(recentStorageItems.size() == 0){
                    recentStorageItems.add(new RootsFragment.RootItem(rootInfo));
                }
            }
            else if (rootInfo.isConnections())
                connectionsStorageItems.add(new RootsFragment.RootItem(rootInfo));
            else if (rootInfo.isRootedStorage())
                rootedStorageItems.add(new RootsFragment.RootItem(rootInfo));
            else if(rootInfo.isPhoneStorage())
                phoneStorageItems.add(new RootsFragment.RootItem(rootInfo));
            else if(rootInfo.isAppBackupFolder())
                appBackupStorageItems.add(new RootsFragment.RootItem(rootInfo));
            else if(rootInfo.isUsbStorage())
                usbStorageItems.add(new RootsFragment.RootItem(rootInfo));
            else if (RootInfo.isLibraryMedia(rootInfo))
                mediaItems.add(new RootsFragment.RootItem(rootInfo));
            else if (RootInfo.isLibraryNonMedia(rootInfo))
                nonMediaItems.add(new RootsFragment.RootItem(rootInfo));
            else if (RootInfo.isFolder(rootInfo))
                folderItems.add(new RootsFragment.RootItem(rootInfo));
            else if (RootInfo.isBookmark(rootInfo))
                bookmarkItems.add(new RootsFragment.BookmarkItem(rootInfo));
            else if (RootInfo.isStorage(rootInfo)){
                // Storage roots are split so that secondary volumes can be listed after the
                // primary ones in the Storage group.
                if(rootInfo.isSecondaryStorage()) {
                    secondaryStorageItems.add(new RootsFragment.RootItem(rootInfo));
                }
                else {
                    primaryStorageItems.add(new RootsFragment.RootItem(rootInfo));
                }
            }
            else if (RootInfo.isApps(rootInfo))
                appsStorageItems.add(new RootsFragment.RootItem(rootInfo));
            else if (RootInfo.isNetwork(rootInfo))
                networkStorageItems.add(new RootsFragment.RootItem(rootInfo));
            else if(RootInfo.isCloud(rootInfo))
                networkStorageItems.add(new RootsFragment.RootItem(rootInfo));
        }

        // If the user has local storage include the 'Storage' section.
        if(homeItems.size() > 0 || primaryStorageItems.size() > 0 || phoneStorageItems.size() > 0 || rootedStorageItems.size() > 0) {
            // The Storage group appears only when home, primary, phone or rooted roots exist, so
            // secondary or USB roots alone never get shown; the addAll order sets display order,
            // with home first, then primary, secondary, USB, phone and rooted.
            homeItems.addAll(otherItems);
            homeItems.addAll(primaryStorageItems);
            homeItems.addAll(secondaryStorageItems);
            homeItems.addAll(usbStorageItems);
            homeItems.addAll(phoneStorageItems);
            homeItems.addAll(rootedStorageItems);
            GroupInfo storageGroupInfo = new GroupInfo(
                    mContext.getString(R.string.left_menu_storage),
                    R.drawable.ic_root_phone,
                    homeItems
            );
            // Groups are appended in a fixed order: Storage, Bookmarks, Cloud & Network, Apps,
            // then Types, each present only when its condition holds.
            groupInfos.add(storageGroupInfo);
        }

        // If the user has Bookmarks bookmarked, include that section.
        if (!folderItems.isEmpty()) {
            // The Bookmarks group is keyed on folder roots: bookmark items are shown only after at
            // least one folder root, and with no folder root they are dropped.
            folderItems.addAll(bookmarkItems);
            GroupInfo storageGroupInfo = new GroupInfo(
                    mContext.getString(R.string.left_menu_bookmark),
                    R.drawable.ic_doc_folder_black,
                    folderItems
            );
            groupInfos.add(storageGroupInfo);
        }

        // If the user has Network or Cloud Roots, include the 'Cloud & Network' section with connections.
        if (!networkStorageItems.isEmpty()) {
            // Connections are listed after network and cloud roots; when there are none of those,
            // the branch below shows connections alone under the same title with a connections
            // icon.
            networkStorageItems.addAll(connectionsStorageItems);
            GroupInfo storageGroupInfo = new GroupInfo(
                    mContext.getString(R.string.left_menu_cloud_network),
                    R.drawable.ic_connection_network_black,
                    networkStorageItems
            );
            groupInfos.add(storageGroupInfo);
        }

        // Otherwise, if the user only has Connections, show them in that section.
        else if (!connectionsStorageItems.isEmpty()) {
            GroupInfo storageGroupInfo = new GroupInfo(
                    mContext.getString(R.string.left_menu_cloud_network),
                    R.drawable.ic_root_connections,
                    connectionsStorageItems
            );
            groupInfos.add(storageGroupInfo);
        }

        // If the user has Apps Storage, include that section.
        if (!appsStorageItems.isEmpty()) {
            // App backup roots are shown only inside the Apps group, so without any apps root they
            // are dropped.
            if(!appBackupStorageItems.isEmpty()){
                appsStorageItems.addAll(appBackupStorageItems);
            }
            GroupInfo storageGroupInfo = new GroupInfo(
                    mContext.getString(R.string.left_menu_apps),
                    R.drawable.ic_root_apps,
                    appsStorageItems
            );
            groupInfos.add(storageGroupInfo);
        }

        // If the user has Media or Non Media Roots, include the 'Types' section.
        if (!mediaItems.isEmpty() || !nonMediaItems.isEmpty()) {
            // The Types group starts with the single recents item, if any, followed by media and
            // then non-media roots; with neither of those, recents alone still forms the group,
            // using the recents icon.
            recentStorageItems.addAll(mediaItems);
            recentStorageItems.addAll(nonMediaItems);
            GroupInfo storageGroupInfo = new GroupInfo(
                    mContext.getString(R.string.left_menu_types),
                    R.drawable.ic_vector_type,
                    recentStorageItems
            );
            groupInfos.add(storageGroupInfo);
        }
        else if(!recentStorageItems.isEmpty()){
            GroupInfo storageGroupInfo = new GroupInfo(
                    mContext.getString(R.string.left_menu_types),
                    R.drawable.ic_root_recent,
                    recentStorageItems
            );
            groupInfos.add(storageGroupInfo);
        }

        // Clearing and refilling keeps the same list object, and the new groups are built in full
        // before this point, so the swap happens in one step.
        group.clear();
        group.addAll(groupInfos);
    }
}
