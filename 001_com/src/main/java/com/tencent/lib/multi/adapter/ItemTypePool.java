/*
 * Keeps an adapter's item types in the order they were registered and sends each row to one of
 * them. getItemViewType gives the index of the first type whose isForViewType accepts the item,
 * and that index picks the same type again when the row's holder is created and bound. Types are
 * only appended, so an index stays valid once handed out.
 */
package com.tencent.lib.multi.adapter;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The item types of one adapter; a row's view type is the index of the first type that takes its
 * item.
 */
public class ItemTypePool<T> {
    private final List<SimpleItemDelegate<T>> types = new ArrayList<>();

    public void register(SimpleItemDelegate<T> type) {
        types.add(type);
    }

    public SimpleItemDelegate<T> get(int viewType) {
        return types.get(viewType);
    }

    /**
     * Earlier types win. A type that keeps the default isForViewType accepts every item, so no
     * type registered after it is ever chosen.
     */
    public int getItemViewType(T item, int position) {
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).isForViewType(item, position)) {
                return i;
            }
        }
        // Reached when no type accepts the item, including when the pool is empty.
        throw new IllegalStateException("No item type for the item at " + position);
    }

    public ItemViewHolder createViewHolder(ViewGroup parent, int viewType, AdapterHelper<T> helper) {
        SimpleItemDelegate<T> type = get(viewType);
        ItemViewHolder holder = type.onCreateViewHolder(parent);
        // Runs once per new holder, right after inflation, before any bind.
        type.onViewHolderCreated(holder, helper);
        return holder;
    }

    public void bindViewHolder(ItemViewHolder holder, AdapterHelper<T> helper, int position, List<Object> payloads) {
        SimpleItemDelegate<T> type = get(holder.getItemViewType());
        // An empty payload list means a full bind. Otherwise onBindPayloads runs, which does a
        // full bind unless the type overrides it.
        if (payloads.isEmpty()) {
            type.onBindViewHolder(holder, helper, position);
        } else {
            type.onBindPayloads(holder, helper, position, payloads);
        }
    }
}
