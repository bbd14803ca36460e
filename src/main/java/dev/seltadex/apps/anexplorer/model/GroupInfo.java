/*
 * Plain holder of one roots-drawer group: a label, an icon drawable id and the RootsFragment items
 * listed under it.
 */
package dev.seltadex.apps.anexplorer.model;

import dev.seltadex.apps.anexplorer.fragment.RootsFragment;

import java.util.List;

/**
 * A titled group of the roots drawer.
 */
public class GroupInfo {
    public String label;
    public int drawableId;
    public List<RootsFragment.Item> itemList;

    public GroupInfo(String label, int drawableId, List<RootsFragment.Item> itemList) {
        this.label = label;
        this.drawableId = drawableId;
        this.itemList = itemList;
    }
}
