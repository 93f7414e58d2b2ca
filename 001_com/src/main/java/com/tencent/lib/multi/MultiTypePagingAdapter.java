/*
 * Shows paged data with the same typePool delegation as MultiTypeAdapter. The rows are owned by
 * PagingDataAdapter and come from submitted PagingData, not from a local list. helper forwards to
 * getItem, which also tells the pager which row was accessed, so delegates that fetch their item
 * while binding lead it to load more.
 */
package com.tencent.lib.multi;

import android.view.ViewGroup;

import androidx.paging.PagingDataAdapter;
import androidx.recyclerview.widget.DiffUtil;

import com.tencent.lib.multi.adapter.AdapterHelper;
import com.tencent.lib.multi.adapter.ItemTypePool;
import com.tencent.lib.multi.adapter.ItemViewHolder;
import com.tencent.lib.multi.adapter.SimpleItemDelegate;

import java.util.Collections;
import java.util.List;

/**
 * The paged flavour of {@link MultiTypeAdapter}: items come from submitted PagingData, and binding
 * a row near the end loads the next page.
 */
public class MultiTypePagingAdapter<T> extends PagingDataAdapter<T, ItemViewHolder> {
    private final ItemTypePool<T> typePool = new ItemTypePool<>();
    /**
     * A lambda over getItem. It is made per instance, so delegates reach the paged rows through
     * it.
     */
    private final AdapterHelper<T> helper = this::getItem;

    /**
     * diffCallback decides which submitted items are the same and unchanged, and so which rows get
     * rebound.
     */
    public MultiTypePagingAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        super(diffCallback);
    }

    public MultiTypePagingAdapter<T> addItemType(SimpleItemDelegate<T> itemType) {
        typePool.register(itemType);
        return this;
    }

    @Override
    public int getItemViewType(int position) {
        // peek reads the row without signalling the pager, so working out the view type loads no
        // page. It can give null for a placeholder.
        return typePool.getItemViewType(peek(position), position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return typePool.createViewHolder(parent, viewType, helper);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // An empty payload list asks for a full bind.
        typePool.bindViewHolder(holder, helper, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        typePool.bindViewHolder(holder, helper, position, payloads);
    }
}
