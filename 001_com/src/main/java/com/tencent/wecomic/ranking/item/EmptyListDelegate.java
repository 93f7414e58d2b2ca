/*
 * Renders the empty-list placeholder row: any Comic whose viewType is 2 gets the item_empty_list
 * layout with the empty_list string in its text view.
 */
package com.tencent.wecomic.ranking.item;

import android.widget.TextView;

import com.tencent.lib.multi.adapter.AdapterHelper;
import com.tencent.lib.multi.adapter.ItemViewHolder;
import com.tencent.lib.multi.adapter.SimpleItemDelegate;
import com.tencent.wecomic.R;
import com.tencent.wecomic.detail.bean.Comic;

public final class EmptyListDelegate extends SimpleItemDelegate<Comic> {
@Override
public int getLayoutId() {
return R.layout.item_empty_list;
}

@Override
public void onBindViewHolder(ItemViewHolder holder, AdapterHelper<Comic> helper, int position) {
((TextView) holder.getView(R.id.tv_no_data)).setText(R.string.empty_list);
}

@Override
public boolean isForViewType(Comic comic, int position) {
// Matches by viewType, so the adapter must mark a placeholder Comic with 2.
return comic.viewType == getViewType();
}

@Override
public int getViewType() {
return 2;
}
}
