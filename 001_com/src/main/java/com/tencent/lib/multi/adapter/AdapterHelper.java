package com.tencent.lib.multi.adapter;

/**
 * What an item type sees of the adapter that shows it: the item at a position.
 */
public interface AdapterHelper<T> {
    /**
     * position is an adapter position; SimpleItemDelegate passes getAdapterPosition here.
     */
    T getItem(int position);
}
