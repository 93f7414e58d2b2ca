/*
 * Renders Chapter items as chapter rows in a multi-type list. onViewHolderCreated sets defaults
 * and click handling once per holder. The full bind fills title, publish time, counts and cover
 * badges from the chapter's price, VIP and discount fields, while the payload bind refreshes only
 * the like count. The title style follows readState through three small style helpers.
 */
package com.tencent.wecomic.detail.items;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.tencent.lib.multi.delegate.AdapterHelper;
import com.tencent.lib.multi.delegate.ItemDelegate;
import com.tencent.lib.multi.delegate.ItemListener;
import com.tencent.lib.multi.delegate.MultiViewHolder;
import com.tencent.wecomic.R;
import com.tencent.wecomic.detail.bean.Chapter;
import com.tencent.wecomic.detail.view.ChapterCoverView;

import app.config.Logger;

import java.util.List;

public class ChapterItemDelegate extends ItemDelegate<Object> {
    private Resources resources;

    /**
     * Makes the title red and puts the read-history dot after the text. setCompoundDrawables draws
     * with the drawable's own bounds, so they are set to its intrinsic size first; otherwise the
     * dot would not appear.
     */
    private void applyReadHistoryStyle(TextView textView, Resources resources) {
        textView.setTextColor(resources.getColor(R.color.app_main_text_color_red));
        Drawable redDot = resources.getDrawable(R.drawable.ic_cd_read_history);
        redDot.setBounds(0, 0, redDot.getIntrinsicWidth(), redDot.getIntrinsicHeight());
        textView.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.dimen_2dp));
        textView.setCompoundDrawables(null,
                null,
                redDot,
                null);
    }

    /**
     * Resets the title to black and removes any compound drawable.
     */
    private void clearStyle(TextView textView, Resources resources) {
        textView.setTextColor(Color.BLACK);
        textView.setCompoundDrawables(null,
                null,
                null,
                null);
    }

    @Override
    public boolean isForViewType(Object data, int position) {
        return data instanceof Chapter;
    }

    @Override
    public void onViewHolderCreated(MultiViewHolder holder, AdapterHelper<Object> helper) {
        resources = holder.itemView.getResources();
        TextView tvFastPass = (TextView) holder.getView(R.id.tv_cover_fast_pass);
        tvFastPass.setVisibility(View.INVISIBLE); // 默认不展示

        TextView tvExtraOther = (TextView) holder.getView(R.id.tv_cover_extra_other);
        // 时钟
        Drawable clock = resources.getDrawable(R.drawable.ic_time_white_9dp);
        // Bounds are set here because setCompoundDrawables uses them as given.
        clock.setBounds(0, 0, clock.getIntrinsicWidth(), clock.getIntrinsicHeight());
        tvExtraOther.setCompoundDrawables(clock, null, null, null);

        tvExtraOther.setVisibility(View.INVISIBLE); // 默认不展示

        // Taps on the whole row go through the delegate's item click handling.
        registerItemClickListener(holder, helper);
    }

    @Override
    public void onBindViewHolder(MultiViewHolder holder, AdapterHelper<Object> helper, int position, List<Object> payloads) {
        // 增量刷新：payload 为点赞数
        for (Object payload : payloads) {
            // Only Integer payloads are treated as like counts. Other payloads are ignored, and
            // nothing else in the row is redrawn.
            if (payload instanceof Integer) {
                TextView likeCountTv = (TextView) holder.getView(R.id.tv_detail_charpter_item_like_count);
                int goodCount = (Integer) payload;
                Logger.info("===>", "holder position=" + holder.getAdapterPosition() + " i=" + position + "goodCount:" + goodCount);
                likeCountTv.setText(String.valueOf(goodCount));
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(MultiViewHolder holder, AdapterHelper<Object> helper, int position) {
        Chapter chapter = null;

        Object o = helper.getData(position);
        if (o instanceof Chapter) {
            chapter = (Chapter) o;
        }

        Logger.info("===>", "chapter:" + chapter);

        // Data that is not a Chapter leaves the row untouched.
        if (chapter == null) {
            return;
        }

        Resources resources = holder.itemView.getContext().getResources();
        TextView chapterTitleTv = (TextView) holder.getView(R.id.tv_detail_charpter_item_chapter_title);
        TextView pushiTimeTv = (TextView) holder.getView(R.id.tv_detail_charpter_item_pushi_time);
        TextView commentCountTv = (TextView) holder.getView(R.id.tv_detail_charpter_item_comment_count);
        TextView likeCountTv = (TextView) holder.getView(R.id.tv_detail_charpter_item_like_count);
        ChapterCoverView coverImgIv = (ChapterCoverView) holder.getView(R.id.view_detail_charpter_item_cover);

        // title
        chapterTitleTv.setText(chapter.title);

        // counts
        commentCountTv.setText("" + chapter.commentCount);
        likeCountTv.setText("" + chapter.goodCount);

        coverImgIv.loadCover(chapter.coverUrl);

        // A chapter counts as free with discount type 1, or with discount type 2 when its price is
        // 0. Example: a chapter with vipState 2, not purchased, discount type 2 and price 0 has
        // isFree true and isLock false. Its gray layer and lock icon are hidden, and the free
        // label with a clock shows.
        final boolean isFree = (chapter.limitedActivity != null
                && chapter.limitedActivity.discountType == 1)
                || (chapter.limitedActivity != null
                && chapter.limitedActivity.discountType == 2
                && chapter.chpPrice == 0);
        // Only vipState 2 counts as VIP, so a non-VIP chapter never shows the lock or the unlocked
        // icon.
        final boolean isVip = chapter.vipState == 2;
        final boolean isLock = isVip && !chapter.isPurchased && !isFree;

        // 覆盖层
        coverImgIv.grayLayer.setVisibility(isLock ? View.VISIBLE : View.INVISIBLE);

        // 快速阅读
        coverImgIv.fastPassText.setVisibility(chapter.fastPassState ? View.VISIBLE : View.INVISIBLE);

        // 解锁小图标
        coverImgIv.unlockedImage.setVisibility(isVip && chapter.isPurchased ? View.VISIBLE : View.INVISIBLE);

        // 上锁小图标
        coverImgIv.lockImage.setVisibility((isVip && !isFree && !chapter.isPurchased) ? View.VISIBLE : View.INVISIBLE);

        // 折扣了活得免费
        if (isFree) {
            coverImgIv.extraOtherText.setVisibility(View.VISIBLE);

            // 时钟
            Drawable clock = resources.getDrawable(R.drawable.ic_time_white_9dp);
            clock.setBounds(0, 0, clock.getIntrinsicWidth(), clock.getIntrinsicHeight());
            coverImgIv.extraOtherText.setCompoundDrawables(clock, null, null, null);
            coverImgIv.extraOtherText.setText(R.string.comic_extra_free);

        } else if (chapter.limitedActivity != null
                && chapter.limitedActivity.discountType == 2
                && chapter.chpPrice > 0) {

            coverImgIv.extraOtherText.setVisibility(View.VISIBLE);
            coverImgIv.extraOtherText.setText(resources.getString(R.string.fmt_comic_extra_discount, chapter.limitedActivity.discountValue));

        } else {
            coverImgIv.extraOtherText.setVisibility(View.INVISIBLE);
        }

        if (chapter.fastPassState) {// 快速阅读按照剩余时间显示
            // The days-left text is getDayIndex formatted into fmt_left_days.
            pushiTimeTv.setText(resources.getString(R.string.fmt_left_days, chapter.getDayIndex()));
        } else {// 按照更新日期显示日期
            pushiTimeTv.setText(chapter.publishDate);
        }

        // readState 5 marks read history, 6 greys the title and 7 gives a plain title. Any other
        // value leaves the title's colour and drawable unchanged, which on a recycled holder is
        // the style an earlier row left.
        switch (chapter.readState) {
            case 5:
                applyReadHistoryStyle(chapterTitleTv, resources);
                break;
            case 6:
                applyGreyStyle(chapterTitleTv, resources);
                break;
            case 7:
                clearStyle(chapterTitleTv, resources);
                break;
        }
    }

    public void onDataChanged(ItemListener<Chapter> items) {
    }

    /**
     * Makes the title grey and removes any compound drawable.
     */
    private void applyGreyStyle(TextView textView, Resources resources) {
        textView.setTextColor(resources.getColor(R.color.app_main_text_color_grey));
        textView.setCompoundDrawables(null,
                null,
                null,
                null);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_detail_charpter_layout;
    }

    /**
     * Type 1 identifies chapter rows among the delegates' item types.
     */
    public int getItemType() {
        return 1;
    }
}
