/*
 * Fills a wide home-page card for an upcoming comic from one HomePageDataInfo item: cover image,
 * publish month and day, title, up to three tags, description and a subscribe button. The adapter
 * library calls onViewHolderCreated for a new holder, which sizes the card and wires its clicks.
 * It then calls onBindViewHolder for each position, which reads the item through helper.getItem
 * and writes it into the holder's views. Clicks go out under the names "onClickChildItem" and
 * "onClickSubscribe", and the subscribe button also gets a click cool-down. The subscribe button's
 * state is set from the item's subscription state first and then from its publish state.
 */
package com.tencent.wecomic.feature.homepage.components.itemtype;

import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.glideimageview.GlideImageView;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.data.bean.NewComicInfo;
import com.tencent.wecomic.feature.homepage.data.bean.TagInfo;
import com.tencent.wecomic.feature.homepage.data.bean.ViewInfo;
import com.tencent.wecomic.feature.homepage.view.ComicTagsLayout;
import com.tencent.wecomic.feature.homepage.view.SubscribeButton;
import com.tencent.wecomic.utils.DateUtils;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.List;

import com.tencent.lib.multi.adapter.AdapterHelper;
import com.tencent.lib.multi.adapter.ItemViewHolder;
import com.tencent.lib.multi.adapter.SimpleItemDelegate;

public final class ANewComicsItemType extends SimpleItemDelegate<HomePageDataInfo> {
    public static final String TAG = "ANewComicsItemType";

    public static final class Companion {
        private Companion() {
        }
    }
    
    public static final Companion Companion = new Companion();

    @Override
    public int getLayoutId() {
        // Layout inflated for this item type; it must contain every view id looked up below.
        return R.layout.item_home_new_comics_appointment_sub_a;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, AdapterHelper<HomePageDataInfo> helper, int position) {
        // getItem can return null, and a null item leaves the holder's views exactly as an earlier
        // bind left them.
        HomePageDataInfo data = helper.getItem(position);
        if (data != null) {
            GlideImageView ivCover = viewHolder.getView(R.id.iv_comic_cover);
            TextView tvName = viewHolder.getView(R.id.tv_comic_name);
            TextView tvDes = viewHolder.getView(R.id.tv_comic_des);
            TextView tvDateMonth = viewHolder.getView(R.id.tv_date_month);
            TextView tvDateDay = viewHolder.getView(R.id.tv_date_day);
            SubscribeButton btnSubscribe = viewHolder.getView(R.id.btn_subscribe);
            ComicTagsLayout llTags = viewHolder.getView(R.id.ll_tags);
            // viewInfo and newComicInfo are read without null checks, so a non-null item is
            // expected to carry both.
            ViewInfo viewInfo = data.viewInfo;
            NewComicInfo newComicInfo = data.newComicInfo;
            String imageUrl = viewInfo.imageUrl;
            ivCover.loadImage(imageUrl);
            // publishTime is multiplied by 1000 before it is passed to DateUtils, so a value of
            // 1,700,000,000 is formatted as 1,700,000,000,000.
            tvDateMonth.setText(DateUtils.formatMonth(newComicInfo.publishTime * 1000));
            tvDateDay.setText(String.valueOf(DateUtils.getDay(newComicInfo.publishTime * 1000)));
            tvName.setText(data.viewInfo.title);
            // Holders are recycled, so tags from the previous bind are cleared first; without
            // this, tags would pile up on each rebind.
            llTags.removeAllTags();
            int tagNum = viewInfo.tagInfoList == null ? 0 : viewInfo.tagInfoList.size();
            // Only the first three tags are added; a list of five shows tags 0 to 2. A null
            // tagInfoList adds no tags.
            for (int i = 0; i < tagNum; i++) {
                if (i < 3) {
                    llTags.addTag(viewInfo.tagInfoList.get(i).name);
                }
            }
            List<TagInfo> collection = viewInfo.tagInfoList;
            if (collection != null) {
                for (TagInfo item : collection) {
                }
            }
            String coverUrl = viewInfo.imageUrl;
            ivCover.loadImage(coverUrl);
            tvDes.setText(viewInfo.des);
            // Subscription state 2 maps to button state 1, and every other value, including 1,
            // maps to button state 0.
            int subState = newComicInfo.subState;
            if (subState == 1) {
                btnSubscribe.setState(0);
            } else if (subState != 2) {
                btnSubscribe.setState(0);
            } else {
                btnSubscribe.setState(1);
            }
            // This runs after the subscription mapping, so publish state 2 always wins and shows
            // button state 2.
            if (newComicInfo.publishState == 2) {
                btnSubscribe.setState(2);
            }
        }
    }

    @Override
    public void onViewHolderCreated(ItemViewHolder viewHolder, AdapterHelper<HomePageDataInfo> helper) {
        ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
        // The card takes 90% of the screen width, truncated: a 1080 px screen gives 972 px.
        layoutParams.width = (int) (((double) ScreenUtils.getScreenWidth()) * 0.9d);
        // The item-level handler is registered with an empty id array, while the subscribe handler
        // is tied to btn_subscribe alone.
        registerItemViewClickListener(viewHolder, helper, "onClickChildItem", new int[0]);
        registerItemViewClickListener(viewHolder, helper, "onClickSubscribe", new int[]{R.id.btn_subscribe});
        // The cool-down on the subscribe button limits rapid repeat taps reaching
        // onClickSubscribe.
        ViewClickCoolDownSet.setClickCoolDown(viewHolder.getView(R.id.btn_subscribe));
    }
}
