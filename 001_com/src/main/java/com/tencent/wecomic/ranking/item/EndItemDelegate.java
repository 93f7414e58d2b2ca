/*
 * Renders the closing row of the rank list: a Comic whose viewType is 1 gets the static
 * item_rank_1_8_end layout.
 */
package com.tencent.wecomic.ranking.item;

import com.tencent.lib.multi.adapter.AdapterHelper;
import com.tencent.lib.multi.adapter.ItemViewHolder;
import com.tencent.lib.multi.adapter.SimpleItemDelegate;
import com.tencent.wecomic.R;
import com.tencent.wecomic.detail.bean.Comic;

public final class EndItemDelegate extends SimpleItemDelegate<Comic> {
@Override
public int getLayoutId() {
return R.layout.item_rank_1_8_end;
}

@Override
public void onBindViewHolder(ItemViewHolder holder, AdapterHelper<Comic> helper, int position) {
// The end item has no data to bind.
}

@Override
public boolean isForViewType(Comic comic, int position) {
// Only items whose viewType equals 1 reach this delegate.
return comic.viewType == getViewType();
}

@Override
public int getViewType() {
return 1;
}
}
