/*
 * Comic bean that fastjson fills from the JSON keys in each JSONField. String and list fields
 * default to empty values and overtInfo to a fresh OvertInfo, so they are non-null unless the JSON
 * sets them to null. isExposed, viewType and rankChanged are client-side and have no mapping.
 * copyFrom builds Comics from list-response items, equals compares the mapped fields, and the
 * getters format artist names and tags into display text. Nested beans hold limited activities,
 * overlay info, tags and per-user read state.
 */
package com.tencent.wecomic.detail.bean;

import androidx.annotation.Keep;

import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.util2.AppUtils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

@Keep
public class Comic {
    /**
     * Values for the viewType field; a Comic built with the no-arg constructor keeps 0, which is
     * VIEW_TYPE_COMIC_INFO.
     */
    public static final int VIEW_TYPE_COMIC_INFO = 0;
    public static final int VIEW_TYPE_END = 1;
    public static final int VIEW_TYPE_EMPTY = 2;
    public static final int VIEW_TYPE_ERROR = 3;

    /**
     * Default for every string field here, so equals and the text getters see an empty string, not
     * null, when the JSON omits the key.
     */
    private static final String EMPTY_STR = "";

    // 免费
    public static final int OVERLAY_TYPE_FREE = 1;
    // 折扣
    public static final int OVERLAY_TYPE_DISCOUNT = 2;
    // 新
    public static final int OVERLAY_TYPE_NEW = 3;
    // 疯狂赶更
    public static final int OVERLAY_TYPE_CRAZY_UPDATE = 4;
    // 更新中
    public static final int OVERLAY_TYPE_UPDATE_MORE = 5;
    // 更新x话
    public static final int OVERLAY_TYPE_UPDATE = 6;

    /**
     * Limited-time activity entry from limited_activity_list, carrying a title and the now_time
     * and end_time values.
     */
    public static class LimitedActivity {
        @JSONField(name = "title")
        public String title = EMPTY_STR;

        @JSONField(name = "now_time")
        public long nowTime;

        @JSONField(name = "end_time")
        public long endTime;
    }

    @JSONField(name = "now_time")
    public long nowTime;

    @JSONField(name = "finish_state")
    public int finishState;

    @JSONField(name = "cover_v_url")
    public String verticalCoverUrl = EMPTY_STR;

    @JSONField(name = "cover_s_url")
    public String squareCoverUrl = EMPTY_STR;

    @JSONField(name = "tag")
    public List<ComicTag> tags = new ArrayList<>(1);

    @JSONField(name = "brief_intrd")
    public String briefIntrd = EMPTY_STR;

    @JSONField(name = "update")
    public List<Integer> updateDays = new ArrayList<>(1);

    @JSONField(name = "state")
    public int state;

    @JSONField(name = "upload_time")
    public int uploadTime;

    @JSONField(name = "modify_time")
    public int modifyTime;

    @JSONField(name = "cover_h_url")
    public String horizontalCoverUrl = EMPTY_STR;

    @JSONField(name = "cover_h_thumb_url")
    public String horizontalCoverThumbUrl = EMPTY_STR;

    @JSONField(name = "comic_id")
    public long id;

    @JSONField(name = "title")
    public String title = EMPTY_STR;

    @JSONField(name = "short_desc")
    public String shortDesc = EMPTY_STR;

    @JSONField(name = "artist_name")
    public List<String> artistName = new ArrayList<>(0);

    @JSONField(name = "single_price")
    public int singlePrice;

    @JSONField(name = "chp_single_price")
    public int singleCharpterPrice;

    @JSONField(name = "original_chp_single_price")
    public int originalChpSinglePrice;

    /**
     * Starts as a fresh OvertInfo, so copyFrom can write into its fields directly without
     * allocating one.
     */
    @JSONField(name = "overt_info")
    public OvertInfo overtInfo = new OvertInfo();

    /**
     * Overlay data from overt_info: type, discount and crazy_update_chp_count, the three fields
     * that copyFrom carries over.
     */
    public static class OvertInfo {
        @JSONField(name = "overt_type")
        public int overtType;

        @JSONField(name = "discount")
        public int discount;

        @JSONField(name = "crazy_update_chp_count")
        public int crazyUpdateChpCount;
    }

    @JSONField(name = "limited_activity_list")
    public List<LimitedActivity> limitedActivities = new ArrayList<>(1);

    @JSONField(name = "create_time")
    public String createTime = EMPTY_STR;

    @JSONField(name = "approve_time")
    public int approveTime;

    @JSONField(name = "total_seqno")
    public int totalSeqno;

    @JSONField(name = "lated_chapter_id")
    public long latedChapterId;

    @JSONField(name = "lated_seqno")
    public int latedSeqNo;

    @JSONField(name = "pgv_count")
    public int pgvCount;

    @JSONField(name = "coll_count")
    public int collectCount;

    @JSONField(name = "good_count")
    public int goodCount;

    @JSONField(name = "comment_count")
    public int commentCount;

    @JSONField(name = "language_id")
    public int languageId;

    /**
     * Defaults to -1 rather than 0 when the JSON omits last_read_seqno.
     */
    @JSONField(name = "last_read_seqno")
    public int lastReadedSeqNo = -1;

    // 是否已曝光
    public boolean isExposed;

    // 用于区别各种不同的view type
    public int viewType;

    /**
     * Has no JSON mapping and is not part of equals.
     */
    public int rankChanged;

    public Comic() {
    }

    /**
     * Sets only viewType; all other fields keep their defaults.
     */
    public Comic(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Tag bean; its name feeds getDescription.
     */
    public static class ComicTag {
        @JSONField(name = "tag_id")
        public long tagId;

        @JSONField(name = "name")
        public String name = EMPTY_STR;
    }

    /**
     * Builds one Comic per ComicInfo in input order and sets only the fields assigned below; the
     * rest keep their defaults. A null list, or a ComicInfo whose overtInfo is null, throws
     * NullPointerException.
     */
    public static List<Comic> copyFrom(ArrayList<ComicListResponse2.ComicInfo> comicInfos) {
        List<Comic> comicList = new ArrayList<>(comicInfos.size());
        for (ComicListResponse2.ComicInfo comicInfo : comicInfos) {
            Comic comic = new Comic();
            comic.id = comicInfo.comicId;
            comic.title = comicInfo.title;
            // Assigns the same list reference, so a later change to either list shows in both.
            comic.artistName = comicInfo.artistNames;
            comic.verticalCoverUrl = comicInfo.squareCoverUrl;
            // Copied field by field into this Comic's own OvertInfo instead of sharing the
            // ComicInfo's object.
            comic.overtInfo.overtType = comicInfo.overtInfo.overtType;
            comic.overtInfo.discount = comicInfo.overtInfo.discount;
            comic.overtInfo.crazyUpdateChpCount = comicInfo.overtInfo.crazyUpdateChpCount;
            comic.latedChapterId = comicInfo.latedSeqno;
            comic.collectCount = comicInfo.collectCount;
            comicList.add(comic);
        }
        return comicList;
    }

    /**
     * Compares the JSON-mapped fields by value; isExposed, viewType, rankChanged and
     * squareCoverUrl are not compared. Because of the getClass() check, a subclass instance never
     * equals a Comic. The string and list fields must be non-null, as their defaults make them, or
     * their equals calls throw.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || object.getClass() != Comic.class) {
            return false;
        }
        Comic comic = (Comic) object;
        return latedChapterId == comic.latedChapterId
            && latedSeqNo == comic.latedSeqNo
            && finishState == comic.finishState
            && goodCount == comic.goodCount
            && uploadTime == comic.uploadTime
            && nowTime == comic.nowTime
            && singlePrice == comic.singlePrice
            && state == comic.state
            && approveTime == comic.approveTime
            && id == comic.id
            && totalSeqno == comic.totalSeqno
            && modifyTime == comic.modifyTime
            && pgvCount == comic.pgvCount
            && languageId == comic.languageId
            && commentCount == comic.commentCount
            && singleCharpterPrice == comic.singleCharpterPrice
            && originalChpSinglePrice == comic.originalChpSinglePrice
            && collectCount == comic.collectCount
            && lastReadedSeqNo == comic.lastReadedSeqNo
            && artistName.equals(comic.artistName)
            && verticalCoverUrl.equals(comic.verticalCoverUrl)
            && title.equals(comic.title)
            && createTime.equals(comic.createTime)
            && updateDays.equals(comic.updateDays)
            && shortDesc.equals(comic.shortDesc)
            && horizontalCoverUrl.equals(comic.horizontalCoverUrl)
            && horizontalCoverThumbUrl.equals(comic.horizontalCoverThumbUrl)
            && tags.equals(comic.tags)
            && briefIntrd.equals(comic.briefIntrd)
            && overtInfo.equals(comic.overtInfo)
            && limitedActivities.equals(comic.limitedActivities);
    }

    /**
     * Joins the trimmed artist names with ", ". For example, [" A", "B "] gives "A, B", an empty
     * list gives an empty string, and a null element throws.
     */
    public String getArtistNameText() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < artistName.size(); i++) {
            builder.append(artistName.get(i).trim());
            // The separator is skipped after the last name, so there is no trailing comma.
            if (i != artistName.size() - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * Joins tag names with " / ", then cuts the last three characters, which are the trailing
     * separator. Tags Action and Drama give "Action / Drama / ", which is trimmed to "Action /
     * Drama". The early return matters because with no tags the substring end would be -3 and the
     * call would throw.
     */
    public String getDescription() {
        if (AppUtils.isListEmpty(tags)) {
            return EMPTY_STR;
        }

        StringBuilder builder = new StringBuilder();
        for (ComicTag tag : tags) {
            // StringBuilder appends a null tag name as the text null.
            builder.append(tag.name);
            builder.append(" / ");
        }
        return builder.substring(0, builder.length() - 3);
    }

    /**
     * The tag line of getDescription() above the short description; only the short description
     * when the comic has no tags.
     */
    public String getTwoLinesDescription() {
        String tagLine = getDescription();
        return tagLine.isEmpty() ? shortDesc : tagLine + "\n" + shortDesc;
    }

    /**
     * Per-user state bean: collection_state defaults to 1, and both read_history values (seq
     * number and chapter ID) default to -1 when the JSON omits them.
     */
    public static class ComicUserState {
        public static class ReadHistory {
            @JSONField(name = "chapter_seqno")
            public int chapterSeqNo = -1;

            @JSONField(name = "chapter_id")
            public long chapterId = -1;
        }

        @JSONField(name = "collection_state")
        public int collectionState = 1;

        @JSONField(name = "read_history")
        public ReadHistory readHistory = new ReadHistory();
    }
}
