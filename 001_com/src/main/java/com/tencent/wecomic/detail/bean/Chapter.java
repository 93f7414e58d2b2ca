/*
 * Chapter bean that fastjson fills from the JSON keys named in each JSONField. It also has
 * client-side fields with no mapping (view type, read, lock, purchase and pending state,
 * startTime). getDayIndex turns publishTime into a 1-based day count from startTime. The nested
 * ChapterIdItem and ChapterDiscount beans cover a bare chapter ID entry and the limited_activity
 * object.
 */
package com.tencent.wecomic.detail.bean;

import com.tencent.lib.multi.data.BaseItem;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

public class Chapter extends BaseItem<Chapter> {
    /**
     * The defaults of 1 and 7 stay unless a caller changes them; the Chapter(int) constructor
     * overrides only viewType.
     */
    public int viewType = 1;
    public int readState = 7;

    @JSONField(name = "chapter_id")
    public long chapterId;

    @JSONField(name = "title")
    public String title = "";

    @JSONField(name = "vip_state")
    public int vipState;

    @JSONField(name = "seq_no")
    public int seqNo;

    @JSONField(name = "like_state")
    public int likeState;

    @JSONField(name = "allow_download_state")
    public int allowDownloadState;

    @JSONField(name = "good_count")
    public int goodCount;

    @JSONField(name = "comment_count")
    public int commentCount;

    @JSONField(name = "cover")
    public String coverUrl = "";

    @JSONField(name = "publish_date")
    public String publishDate = "";

    @JSONField(name = "allow_ad_buy_state")
    public int allowAdBuyState;

    @JSONField(name = "allow_coin_buy_state")
    public int allowCoinBuyState;

    @JSONField(name = "allow_point_buy_state")
    public int allowPointBuyState;

    @JSONField(name = "chp_point")
    public int chpPoint;

    @JSONField(name = "chp_price")
    public int chpPrice;

    public boolean fastPassState;

    @JSONField(name = "free_pic_count")
    public int freePicCount;

    @JSONField(name = "limited_activity")
    public ChapterDiscount limitedActivity;

    @JSONField(name = "publish_time")
    public long publishTime;

    @JSONField(name = "pic_count")
    public int picCount;

    @JSONField(name = "pic_size")
    public int picSize;

    public boolean isLocked;

    public boolean isPurchased;

    public int pendingState;

    public long startTime;

    private boolean isLastReaded = false;

    /**
     * Counts whole days elapsed from startTime to publishTime, truncated toward zero, then adds
     * one. A difference of 90000 gives 90000 / 86400 = 1, so day 2. Any difference between -86399
     * and 86399 gives day 1.
     */
    public int getDayIndex() {
        return (int) ((publishTime - startTime) / (3600 * 24L)) + 1;
    }

    @Override
    public String toString() {
        // Labels chapterId as id and isLastReaded as mIsLastReaded, and leaves out isLocked,
        // pendingState and startTime.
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

    /**
     * Bean for a JSON element that carries only chapter_id.
     */
    public static class ChapterIdItem {
        @JSONField(name = "chapter_id")
        public long chapterId;

        /**
         * Copies the IDs in input order, keeping duplicates and boxing each to Long. The list is
         * presized to the input size, an empty input gives an empty list, and a null input throws
         * on size().
         */
        public static ArrayList<Long> collectChapterIds(List<ChapterIdItem> chapterIdItems) {
            ArrayList<Long> chapterIdList = new ArrayList<>(chapterIdItems.size());
            for (ChapterIdItem chapterIdItem : chapterIdItems) {
                chapterIdList.add(chapterIdItem.chapterId);
            }
            return chapterIdList;
        }
    }

    /**
     * Bean for the limited_activity object; discountType and discountValue come from the type and
     * discount keys.
     */
    public static class ChapterDiscount {
        @JSONField(name = "type")
        public int discountType;

        @JSONField(name = "discount")
        public int discountValue;
    }

    public Chapter() {
    }

    public Chapter(int viewType) {
        this.viewType = viewType;
    }
}
