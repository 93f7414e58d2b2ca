/*
 * Fills a compact new-comic card with cover, publish month and day, title and a subscribe button,
 * with no tags or description. onViewHolderCreated runs for a new holder and sets the card width
 * to 34% of the screen, makes the cover square and registers the same two click handler names as
 * the wide card. onBindViewHolder then reads the item at each position and writes it into those
 * views. The subscribe state comes first from the item's subscription state and then from its
 * publish state, which can override it.
 */
package com.tencent.wecomic.feature.homepage.components.itemtype;

import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.view.SubscribeButton;
import com.tencent.wecomic.utils.DateUtils;
import com.tencent.wecomic.util2.ScreenUtils;

import com.tencent.lib.multi.adapter.AdapterHelper;
import com.tencent.lib.multi.adapter.ItemViewHolder;
import com.tencent.lib.multi.adapter.SimpleItemDelegate;

public final class BNewComicsItemType extends SimpleItemDelegate<HomePageDataInfo> {
    public static final String TAG = "BNewComicsAppointmentType";

    public static final class Companion {
        private Companion() {
        }
    }
    
    public static final Companion Companion = new Companion();

    @Override
    public int getLayoutId() {
        // Layout for this compact variant; it must hold the cover, name, date and subscribe views
        // looked up below.
        return R.layout.item_home_new_comics_appointment_sub_b;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, AdapterHelper<HomePageDataInfo> helper, int position) {
        // A null item skips binding and leaves the recycled views as they were.
        HomePageDataInfo data = helper.getItem(position);
        if (data != null) {
            GlideImageView ivCover = holder.getView(R.id.iv_comic_cover);
            TextView tvName = holder.getView(R.id.tv_comic_name);
            TextView tvDateMonth = holder.getView(R.id.tv_date_month);
            TextView tvDateDay = holder.getView(R.id.tv_date_day);
            SubscribeButton btnSubscribe = holder.getView(R.id.btn_subscribe);
            String imageUrl = data.viewInfo.imageUrl;
            ivCover.loadImage(imageUrl);
            // Seconds are scaled by 1000 before DateUtils formats the month and extracts the day.
            tvDateMonth.setText(DateUtils.formatMonth(data.newComicInfo.publishTime * 1000));
            tvDateDay.setText(String.valueOf(DateUtils.getDay(data.newComicInfo.publishTime * 1000)));
            tvName.setText(data.viewInfo.title);
            // Only subscription state 2 gives button state 1; 0, 1 or any other value gives state
            // 0.
            int subState = data.newComicInfo.subState;
            if (subState == 1) {
                btnSubscribe.setState(0);
            } else if (subState != 2) {
                btnSubscribe.setState(0);
            } else {
                btnSubscribe.setState(1);
            }
            // Checked last, so a publish state of 2 replaces whatever the subscription mapping
            // chose.
            if (data.newComicInfo.publishState == 2) {
                btnSubscribe.setState(2);
            }
        }
    }

    @Override
    public void onViewHolderCreated(ItemViewHolder holder, AdapterHelper<HomePageDataInfo> helper) {
        // For example, a 1080 px screen gives 1080 × 0.34 = 367.2, truncated to 367 px.
        int width = (int) (((double) ScreenUtils.getScreenWidth()) * 0.34d);
        holder.itemView.getLayoutParams().width = width;
        ImageView coverView = holder.getView(R.id.iv_comic_cover);
        // The cover height equals the card width, so the cover is square at every screen size.
        coverView.getLayoutParams().height = width;
        registerItemViewClickListener(holder, helper, "onClickChildItem", new int[0]);
        registerItemViewClickListener(holder, helper, "onClickSubscribe", new int[]{R.id.btn_subscribe});
        ViewClickCoolDownSet.setClickCoolDown(holder.getView(R.id.btn_subscribe));
    }
}
