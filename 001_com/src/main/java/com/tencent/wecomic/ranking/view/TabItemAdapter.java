/*
 * Renders each VerticalTabLayout.TabItem with the view_vertical_tab layout. On bind it sets the
 * title and styles the tab by its checked flag: the checked tab gets red text with an indicator
 * drawable below it, and the others get black text with no drawable. Taps on an item are routed by
 * the name "onClickTab" to VerticalTabLayout's method of that name.
 */
package com.tencent.wecomic.ranking.view;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.tencent.wecomic.R;

import com.tencent.lib.multi.adapter.AdapterHelper;
import com.tencent.lib.multi.adapter.ItemViewHolder;
import com.tencent.lib.multi.adapter.SimpleItemDelegate;

import kotlin.jvm.internal.Intrinsics;

public final class TabItemAdapter extends SimpleItemDelegate<VerticalTabLayout.TabItem> {
    TabItemAdapter() {
    }

    @Override
    public void onViewHolderCreated(ItemViewHolder holder, AdapterHelper<VerticalTabLayout.TabItem> helper) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(helper, "helper");
        // Registered once per holder when it is created, so rebinding does not add more click
        // handlers.
        registerItemViewClickListener(holder, helper, "onClickTab", new int[0]);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_vertical_tab;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, AdapterHelper<VerticalTabLayout.TabItem> helper, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(helper, "helper");
        VerticalTabLayout.TabItem value = helper.getItem(position);
        // A null item leaves the recycled view with its previous title and style.
        if (value != null) {
            Intrinsics.checkNotNullExpressionValue(value, "helper.getItem(position) ?: return");
            TextView tv = (TextView) holder.getView(R.id.tv_tab);
            Intrinsics.checkNotNullExpressionValue(tv, "tv");
            tv.setText(value.getTitle());
            Resources resources = tv.getResources();
            if (value.isChecked()) {
                Drawable d = resources.getDrawable(R.drawable.ic_rank_tab_indicator);
                Intrinsics.checkNotNullExpressionValue(d, "d");
                // The drawable needs bounds to be drawn; using its intrinsic size draws the
                // indicator at its natural size.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                // The fourth slot is the bottom one, so the indicator sits under the title.
                tv.setCompoundDrawablesRelative(null, null, null, d);
                tv.setTextColor(resources.getColor(R.color.app_main_color_red));
            } else {
                // The unchecked style is set explicitly because holders are recycled and may still
                // carry the checked colour and indicator.
                tv.setTextColor(0xff000000);
                tv.setCompoundDrawablesRelative(null, null, null, null);
            }
        }
    }
}
