/*
 * Shows an in-memory list of items in a RecyclerView. The adapter keeps its own copy of the items
 * in datas and hands the work for each row to typePool. typePool picks the view type, creates the
 * holder and binds it, and it gets the adapter itself as the AdapterHelper, so item delegates
 * fetch rows through getItem.
 */
package com.tencent.lib.multi;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.lib.multi.adapter.AdapterHelper;
import com.tencent.lib.multi.adapter.ItemTypePool;
import com.tencent.lib.multi.adapter.ItemViewHolder;
import com.tencent.lib.multi.adapter.SimpleItemDelegate;
import com.tencent.lib.multi.data.BaseItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items, each shown by the first registered item type that
 * takes it.
 */
public class MultiTypeAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> implements AdapterHelper<T> {
    private final ItemTypePool<T> typePool = new ItemTypePool<>();
    /**
     * The list this adapter owns. The caller's list is copied into it, so later changes to the
     * caller's list do not show until setDatas is called again.
     */
    private final List<T> datas = new ArrayList<>();

    public ItemTypePool<T> getTypePool() {
        return typePool;
    }

    public MultiTypeAdapter<T> addItemType(SimpleItemDelegate<T> itemType) {
        typePool.register(itemType);
        return this;
    }

    /**
     * A null list clears the rows. Any list redraws every row, because no per-item diff is done.
     */
    public void setDatas(List<? extends T> list) {
        datas.clear();
        if (list != null) {
            datas.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Gives the live list, so a caller that changes it must call a notify method itself.
     */
    public List<T> getDatas() {
        return datas;
    }

    @Override
    public T getItem(int position) {
        // Out of range gives null instead of throwing. For example, position 5 with 3 items gives
        // null.
        return position >= 0 && position < datas.size() ? datas.get(position) : null;
    }

    /** Checks the item at position and unchecks the others; changed rows are rebound with payload. */
    public void checkSingle(int position, Object payload) {
        // Only BaseItem rows take part. A position outside the list, such as -1, unchecks all
        // rows.
        for (int i = 0; i < datas.size(); i++) {
            T item = datas.get(i);
            if (item instanceof BaseItem && ((BaseItem<?>) item).isChecked() != (i == position)) {
                ((BaseItem<?>) item).setChecked(i == position);
                // Only rows whose state flips are rebound. For example, with row 0 checked,
                // checkSingle(2, p) rebinds rows 0 and 2.
                notifyItemChanged(i, payload);
            }
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Unlike getItem, an out-of-range position throws here.
        return typePool.getItemViewType(datas.get(position), position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return typePool.createViewHolder(parent, viewType, this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // An empty payload list asks the item type for a full bind.
        typePool.bindViewHolder(holder, this, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        typePool.bindViewHolder(holder, this, position, payloads);
    }
}
