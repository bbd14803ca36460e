/*
 * Feeds a RecyclerView with a mixed list of recent items, where each item's type field picks
 * either a date header row or a document tile. getItemViewType returns that type,
 * onCreateViewHolder turns type 1 into a header holder and type 2 into a document holder, and
 * onBindViewHolder fills whichever holder it receives. Document tiles hand thumbnail loading to
 * the shared IconHelper and report taps through onItemClickListener, which has to be set before
 * any tile is tapped. The list is kept by reference, so a caller that changes it must notify the
 * adapter itself.
 */
package dev.seltadex.apps.anexplorer.adapter;

import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.common.util.DebugUtils;
import androidx.recyclerview.widget.RecyclerView;

import dev.seltadex.apps.anexplorer.common.FEUtil;
import dev.seltadex.apps.anexplorer.misc.IconHelper;
import dev.seltadex.apps.anexplorer.model.DocumentInfo;
import dev.seltadex.apps.anexplorer.model.RecentItem;
import dev.seltadex.apps.anexplorer.setting.SettingsActivity;

import es.fileexplorer.filebrowser.ezfilemanager.R;

import java.util.List;

public class HomeRecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    public List<RecentItem> mRecentItems;
    public IconHelper mIconHelper;
    public OnItemClickListener onItemClickListener;

    public HomeRecentAdapter(List<RecentItem> recentItems, IconHelper iconHelper) {
        mRecentItems = recentItems;
        mIconHelper = iconHelper;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so an adapter built before its data arrives simply
        // shows nothing.
        return mRecentItems == null ? 0 : mRecentItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Unlike getItemCount, this expects a non-null list; the returned type must be 1 or 2,
        // because onCreateViewHolder throws for any other value.
        return mRecentItems.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            String humanFriendlyTimeString = FEUtil.getHumanFriendlyTimeString(headerViewHolder.itemView.getContext(),
                    mRecentItems.get(position).date, System.currentTimeMillis(), true);
            // Only the topmost header, at position 0, takes the theme's primary colour and every
            // later header gets the fixed grey; both branches set a colour because a recycled
            // holder keeps whatever colour it had before.
            if(position == 0){
                headerViewHolder.dateTextView.setTextColor(SettingsActivity.getPrimaryColor());
            }
            else {
                headerViewHolder.dateTextView.setTextColor(Color.parseColor("#909192"));
            }
            headerViewHolder.dateTextView.setText(humanFriendlyTimeString);
        } else if (holder instanceof HomeViewHolder) {
            final HomeViewHolder itemViewHolder = (HomeViewHolder) holder;
            itemViewHolder.mDocumentInfo = mRecentItems.get(position).documentInfo;
            // A recycled holder may still have a thumbnail request running for its previous
            // document, so that request is stopped and both image views are reset (mime icon fully
            // shown, thumbnail hidden) before the new load starts, which keeps the old picture
            // from showing on the new row.
            itemViewHolder.getOuterAdapter().mIconHelper.stopLoading(itemViewHolder.iconThumb);
            itemViewHolder.iconMime.animate().cancel();
            itemViewHolder.iconMime.setAlpha(1f);
            itemViewHolder.iconThumb.animate().cancel();
            itemViewHolder.iconThumb.setAlpha(0f);

            // The content URI is built from the document's authority and id and passed to
            // IconHelper together with the path, mime type, flags, icon and modification time it
            // needs to pick or load an image.
            final Uri uri = DebugUtils.buildDocumentUri(itemViewHolder.mDocumentInfo.authority, itemViewHolder.mDocumentInfo.documentId);
            {
                itemViewHolder.getOuterAdapter().mIconHelper.load(uri, itemViewHolder.mDocumentInfo.path, itemViewHolder.mDocumentInfo.mimeType,
                        itemViewHolder.mDocumentInfo.flags, itemViewHolder.mDocumentInfo.icon, itemViewHolder.mDocumentInfo.lastModified,
                        itemViewHolder.iconThumb, itemViewHolder.iconMime, null);
            }

            // Video files get a play badge on the tile; every other type sets the badge to GONE so
            // that a recycled tile does not keep the badge of an earlier video.
            if(FEUtil.isVideo(itemViewHolder.mDocumentInfo.mimeType)){
                itemViewHolder.fileTypeIconImageView.setImageResource(R.drawable.ic_play);
                itemViewHolder.fileTypeIconImageView.setVisibility(View.VISIBLE);
            }
            else {
                itemViewHolder.fileTypeIconImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These values must match RecentItem.type as returned by getItemViewType: 1 builds a date
        // header and 2 a document tile.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_recent_item_head, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_recent, parent, false);
            return new HomeViewHolder(view);
        } else {
            throw new IllegalArgumentException("Unknown viewType: " + viewType);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView dateTextView;

        public HeaderViewHolder(View view) {
            super(view);
            dateTextView = view.findViewById(R.id.tv_date);
        }
    }

    public class HomeViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iconMime;
        public final ImageView iconThumb;
        public final ImageView fileTypeIconImageView;

        public DocumentInfo mDocumentInfo;

        public HomeViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position passed on is the holder's current layout position when the tap
                    // happens, not the position it had when it was bound.
                    getOuterAdapter().onItemClickListener.onItemClick(HomeRecentAdapter.HomeViewHolder.this, getLayoutPosition());
                }
            });

            iconMime = itemView.findViewById(R.id.icon_mime);
            iconThumb = itemView.findViewById(R.id.icon_thumb);
            fileTypeIconImageView = itemView.findViewById(R.id.iv_file_type);
        }

        final HomeRecentAdapter getOuterAdapter() {
            return HomeRecentAdapter.this;
        }
    }

    public interface OnItemClickListener{
        void onItemClick(RecyclerView.ViewHolder holder, int position);
    }
}
