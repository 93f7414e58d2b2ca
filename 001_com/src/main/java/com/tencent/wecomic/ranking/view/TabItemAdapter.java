package com.tencent.wecomic.ranking.view;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.tencent.wecomic.R;

import d.f.a.a.b.e_2;
import d.f.a.a.b.f_2;
import d.f.a.a.b.g_2;

import h.h0.c.l_2;

/**
 * Binds TabItem rows: shows the title and marks the selected tab with an underline indicator and
 * the red main color.
 */
public final class TabItemAdapter extends f_2<VerticalTabLayout.TabItem> {
    TabItemAdapter() {
    }

    @Override
    public void onViewHolderCreated(g_2 holder, e_2<VerticalTabLayout.TabItem, g_2> helper) {
        l_2.e(holder, "holder");
        l_2.e(helper, "helper");
        // Row clicks are sent to the method named onClickTab, so renaming that method in
        // VerticalTabLayout breaks tab clicks.
        registerItemViewClickListener(holder, helper, "onClickTab", new int[0]);
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.view_vertical_tab;
    }

    @Override
    public void onBindViewHolder(g_2 holder, e_2<VerticalTabLayout.TabItem, g_2> helper, int position) {
        l_2.e(holder, "holder");
        l_2.e(helper, "helper");
        VerticalTabLayout.TabItem value = helper.b(position);
        // Rows without an item are left as they are.
        if (value != null) {
            l_2.d(value, "helper.getItem(position) ?: return");
            TextView tv = (TextView) holder.getView(R.id.tv_tab);
            l_2.d(tv, "tv");
            tv.setText(value.getTitle());
            Resources resources = tv.getResources();
            // Both branches set the color and the drawable, so a recycled row never keeps the
            // selected style.
            if (value.a()) {
                Drawable d = resources.getDrawable(R.drawable.ic_rank_tab_indicator);
                l_2.d(d, "d");
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                tv.setCompoundDrawablesRelative(null, null, null, d);
                tv.setTextColor(resources.getColor(R.color.app_main_color_red));
            } else {
                tv.setTextColor(0xff000000);
                tv.setCompoundDrawablesRelative(null, null, null, null);
            }
        }
    }
}
