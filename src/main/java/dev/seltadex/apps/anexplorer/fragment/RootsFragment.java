package dev.seltadex.apps.anexplorer.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dev.seltadex.apps.anexplorer.model.RootInfo;

import es.fileexplorer.filebrowser.ezfilemanager.R;

/**
 * The roots drawer; its rows are Items that build their own views.
 */
public class RootsFragment extends Fragment {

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
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_root, parent, false);
            }
            final ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
            final TextView title = (TextView) convertView.findViewById(android.R.id.title);
            final TextView summary = (TextView) convertView.findViewById(android.R.id.summary);
            if (root.icon != 0) {
                icon.setImageResource(root.icon);
            } else {
                icon.setImageDrawable(null);
            }
            title.setText(root.title);
            summary.setText(root.summary);
            summary.setVisibility(root.summary == null ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    public static class BookmarkItem extends RootItem {
        public BookmarkItem(RootInfo root) {
            super(root);
        }
    }
}
