/*
 * Shows a static empty-chapters placeholder for a ChapterItemType whose type is 0. Nothing is
 * bound, because the layout has no per-item content.
 */
package com.tencent.wecomic.detail.items;

import com.tencent.lib.multi.delegate.AdapterHelper;
import com.tencent.lib.multi.delegate.ItemDelegate;
import com.tencent.lib.multi.delegate.MultiViewHolder;
import com.tencent.wecomic.R;
import com.tencent.wecomic.detail.bean.ChapterItemType;

public class EmptyChaptersDelegate extends ItemDelegate<Object> {

    @Override
    public boolean isForViewType(Object data, int position) {
        return data instanceof ChapterItemType && ((ChapterItemType) data).getType() == 0;
    }

    @Override
    public void onBindViewHolder(MultiViewHolder helper, AdapterHelper<Object> item, int position) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_empty_chapters;
    }

    /**
     * Same value as the type checked in isForViewType.
     */
    public int getItemType() {
        return 0;
    }
}
