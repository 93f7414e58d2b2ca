/*
 * Renders the "See All" row for any String item, which is the form the chapter list uses for that
 * marker. Taps on the whole row are reported through item click handling, and no per-item data is
 * bound.
 */
package com.tencent.wecomic.detail.items;

import com.tencent.lib.multi.delegate.AdapterHelper;
import com.tencent.lib.multi.delegate.ItemDelegate;
import com.tencent.lib.multi.delegate.MultiViewHolder;
import com.tencent.wecomic.R;

public final class SeeAllDelegate extends ItemDelegate<Object> {

    public boolean isForViewType(Object data, int position) {
        return data instanceof String;
    }

    public void onViewHolderCreated(MultiViewHolder holder, AdapterHelper<Object> helper) {
        registerItemClickListener(holder, helper);
    }

    public void onBindViewHolder(MultiViewHolder holder, AdapterHelper<Object> helper, int position) {
    }

    public int getItemType() {
        // Item type 6, distinct from the other detail delegates' types.
        return 6;
    }

    public static final class Companion {

        private Companion() {
        }
    }

    public int getLayoutId() {
        return R.layout.comics_detail_page_see_all_layout;
    }
}
