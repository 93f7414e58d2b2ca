package com.tencent.wecomic.detail.bean;

import com.tencent.lib.multi.data.BaseItem;

import java.util.ArrayList;
import java.util.List;

import e.a.a.g.b;

/**
 * A chapter row; viewType and readState have nonzero defaults that callers may rely on.
 */
public class Chapter extends BaseItem<Chapter> {
    public int viewType = 1;
    public int readState = 7;

    @b(name = "chapter_id")
    public long chapterId;

    @b(name = "title")
    public String title = "";

    @b(name = "vip_state")
    public int vipState;

    @b(name = "seq_no")
    public int seqNo;

    @b(name = "like_state")
    public int likeState;

    @b(name = "allow_download_state")
    public int allowDownloadState;

    @b(name = "good_count")
    public int goodCount;

    @b(name = "comment_count")
    public int commentCount;

    @b(name = "cover")
    public String coverUrl = "";

    @b(name = "publish_date")
    public String publishDate = "";

    @b(name = "allow_ad_buy_state")
    public int allowAdBuyState;

    @b(name = "allow_coin_buy_state")
    public int allowCoinBuyState;

    @b(name = "allow_point_buy_state")
    public int allowPointBuyState;

    @b(name = "chp_point")
    public int chpPoint;

    @b(name = "chp_price")
    public int chpPrice;

    public boolean fastPassState;

    @b(name = "free_pic_count")
    public int freePicCount;

    @b(name = "limited_activity")
    public ChapterDiscount limitedActivity;

    @b(name = "publish_time")
    public long publishTime;

    @b(name = "pic_count")
    public int picCount;

    @b(name = "pic_size")
    public int picSize;

    public boolean isLocked;

    public boolean isPurchased;

    public int pendingState;

    public long startTime;

    private boolean isLastReaded = false;

    /**
     * Whole days between startTime and publishTime, counted from 1; publishing 36 hours after
     * start gives (129600/86400)+1 = 2. Both values must use seconds.
     */
    public int getDayIndex() {
        return (int) ((publishTime - startTime) / (3600 * 24L)) + 1;
    }

    @Override
    public String toString() {
        return "Chapter{"
            + "viewType=" + viewType
            + ", readState=" + readState
            + ", id=" + chapterId
            + ", title='" + title + '\''
            + ", vipState=" + vipState
            + ", seqNo=" + seqNo
            + ", likeState=" + likeState
            + ", allowDownloadState=" + allowDownloadState
            + ", goodCount=" + goodCount
            + ", commentCount=" + commentCount
            + ", coverUrl='" + coverUrl + '\''
            + ", publishDate='" + publishDate + '\''
            + ", allowAdBuyState=" + allowAdBuyState
            + ", allowCoinBuyState=" + allowCoinBuyState
            + ", allowPointBuyState=" + allowPointBuyState
            + ", chpPoint=" + chpPoint
            + ", chpPrice=" + chpPrice
            + ", fastPassState=" + fastPassState
            + ", freePicCount=" + freePicCount
            + ", limitedActivity=" + limitedActivity
            + ", picCount=" + picCount
            + ", picSize=" + picSize
            + ", publishTime=" + publishTime
            + ", isPurchased=" + isPurchased
            + ", mIsLastReaded=" + isLastReaded
            + "}";
    }

    public static class ChapterIdItem {
        @b(name = "chapter_id")
        public long chapterId;

        /**
         * Extracts ids in input order, keeping duplicates; throws on a null list.
         */
        public static ArrayList<Long> collectChapterIds(List<ChapterIdItem> chapterIdItems) {
            ArrayList<Long> chapterIdList = new ArrayList<>(chapterIdItems.size());
            for (ChapterIdItem chapterIdItem : chapterIdItems) {
                chapterIdList.add(chapterIdItem.chapterId);
            }
            return chapterIdList;
        }
    }

    public static class ChapterDiscount {
        @b(name = "type")
        public int discountType;

        @b(name = "discount")
        public int discountValue;
    }

    public Chapter() {
    }

    public Chapter(int viewType) {
        this.viewType = viewType;
    }
}
