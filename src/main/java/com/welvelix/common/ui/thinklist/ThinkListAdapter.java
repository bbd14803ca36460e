/*
 * Holds a list's rows and finds a row by its item id.
 */
package com.welvelix.common.ui.thinklist;

import java.util.List;

/**
 * The rows of a ThinkList.
 */
public class ThinkListAdapter {
    /**
     * Stored as passed; a null list makes both ThinkList.setAdapter and the lookup throw.
     */
    public List<ThinkListItem> mItems;

    public ThinkListAdapter(List<ThinkListItem> items) {
        mItems = items;
    }

    /**
     * The first row with this item id, or null.
     */
    public ThinkListItem getItemByItemId(int itemId) {
        for (ThinkListItem item : mItems) {
            if (item.mItemId == itemId) {
                return item;
            }
        }
        return null;
    }
}
