/*
 * Parses a paged comic list from a server response into ComicInfo records, and lets those records
 * be written to and read back from compact JSON with numeric string keys. parseData takes the
 * array under comic_list or, failing that, data_list, and hands each element to parseComic.
 * parseComic also builds the nested tag, update, limited-activity and overt-info parts.
 * ComicInfo.fromComic copies part of a Comic bean instead. writeFields and readFieldsVersioned
 * form a pair that must use the same keys, and readFieldsVersioned skips later keys when the
 * stored version predates them.
 */
package com.tencent.wecomic.comic.data;

import com.tencent.wecomic.BaseJsonModel;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.util2.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReadHistoryResponse extends this class, calls this parseData first and then relies on comics
 * being filled in the server's order.
 */
public class ComicListResponse2 extends ServerResponse {
    /**
     * 还有下一页
     */
    public boolean hasNextPage;
    /**
     * 漫画列表
     */
    public ArrayList<ComicInfo> comics;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        // comic_list wins when both keys are present. A payload with neither key is rejected with
        // a JSONException instead of giving an empty list.
        JSONArray comicArray = null;
        if (data.has("comic_list")) {
            comicArray = data.getJSONArray("comic_list");
        } else if (data.has("data_list")) {
            comicArray = data.getJSONArray("data_list");
        } else {
            throw new JSONException("No comic_list & data_list");
        }
        // Only 1 means another page exists. A missing key falls back to 0, so hasNextPage is
        // false, and any other value such as 2 is false as well.
        if (data.optInt("has_next_page", 0) == 1) {
            hasNextPage = true;
        } else {
            hasNextPage = false;
        }

        final int comicCount = comicArray.length();

        // The list is sized to the array length and keeps the server's order. If any element is
        // not an object or fails parseComic, the JSONException propagates after the earlier
        // elements were already added to comics.
        comics = new ArrayList<>(comicCount);
        for (int i = 0; i < comicCount; i++) {
            final JSONObject comicObject = comicArray.getJSONObject(i);
            ComicInfo comic = parseComic(comicObject);
            comics.add(comic);
        }
    }

    /**
     * 解析漫画对象
     */
    static ComicInfo parseComic(JSONObject object) throws JSONException {

        // Required keys are comic_id, title, finish_state and overt_info (an object that needs
        // overt_type). Every tag entry needs tag_id and name, and every limited activity needs
        // title, type, now_time and end_time. One bad comic fails the whole page.
        final ComicInfo comic = new ComicInfo();

        comic.comicId = object.getLong("comic_id");
        // The opt* reads fall back to 0 for numbers and to an empty string for text. For example,
        // a comic without cover_h_url gets horizontalCoverUrl "" and not null.
        comic.languageId = object.optLong("language_id");
        comic.title = object.getString("title");
        comic.horizontalCoverUrl = object.optString("cover_h_url");
        comic.horizontalCoverThumbUrl = object.optString("cover_h_thumb_url");
        comic.squareCoverUrl = object.optString("cover_s_url");
        comic.latedSeqno = object.optInt("lated_seqno");
        comic.goodCount = object.optInt("good_count");
        comic.commentCount = object.optInt("comment_count");
        comic.collectCount = object.optInt("coll_count");
        comic.pgvCount = object.optInt("pgv_count");
        comic.briefIntro = object.optString("brief_intrd");
        comic.shareUrl = object.optString("share_url");
        comic.originalChpSinglePrice = object.optInt("original_chp_single_price");
        comic.chpSinglePoint = object.optInt("chp_single_point");
        object.optInt("last_read_seqno");

        // 作者列表
        JSONArray artistName = object.optJSONArray("artist_name");
        // artistNames stays null when artist_name is absent or not an array. tags, updates and
        // limitedActivities fall back to empty lists instead, so only artistNames needs a null
        // check after parsing.
        if (artistName != null) {
            int count = artistName.length();
            comic.artistNames = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                comic.artistNames.add(artistName.getString(i));
            }
        }

        // 标签列表
        JSONArray tagsArray = object.optJSONArray("tag");
        if (tagsArray != null) {
            final int tagsCount = tagsArray.length();
            comic.tags = new ArrayList<>(tagsCount);
            for (int j = 0; j < tagsCount; j++) {
                // Each tag element must be an object; a plain string or number here throws.
                JSONObject tagObject = tagsArray.getJSONObject(j);
                ComicInfo.ComicTag tag = new ComicInfo.ComicTag();
                tag.tagId = tagObject.getLong("tag_id");
                tag.name = tagObject.getString("name");
                comic.tags.add(tag);
            }
        } else {
            comic.tags = new ArrayList<>();
        }

        // 更新列表
        JSONArray updateList = object.optJSONArray("update");
        // Each entry of update must be an integer, read in array order.
        if (updateList != null) {
            final int count = updateList.length();
            comic.updates = new ArrayList<>(count);
            for (int m = 0; m < count; m++) {
                final int update = updateList.getInt(m);
                comic.updates.add(update);
            }
        } else {
            comic.updates = new ArrayList<>();
        }

        // finish_state and overt_info are required, unlike most scalars above, so a comic without
        // them makes parseComic throw.
        comic.finishState = object.getInt("finish_state");
        comic.overtInfo = ComicInfo.OvertInfo.parse(object.getJSONObject("overt_info"));
        // 限时活动列表
        final JSONArray activityArray = object.optJSONArray("limited_activity_list");
        if (activityArray != null) {
            int count = activityArray.length();
            comic.limitedActivities = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                JSONObject activityObject = activityArray.getJSONObject(i);
                // Delegates each entry to LimitedActivity.parse and keeps the server's order.
                comic.limitedActivities.add(ComicInfo.LimitedActivity.parse(activityObject));
            }
        } else {
            comic.limitedActivities = new ArrayList<>();
        }
        // now-time
        comic.nowTime = object.optLong("now_time");

        return comic;
    }

    /**
     * 漫画信息.
     */
    public static class ComicInfo extends BaseJsonModel implements Serializable {

        /**
         * Explicit serial version for Java serialization. Changing it makes previously serialized
         * instances fail to deserialize.
         */
        private static final long serialVersionUID = 21282812102445L;

        public long comicId;
        public long languageId;
        public String title;
        public ArrayList<String> artistNames;
        public int goodCount;
        public int collectCount;
        public int commentCount;
        public int pgvCount;
        public int latedSeqno;
        public String horizontalCoverUrl;
        public String horizontalCoverThumbUrl;
        public String squareCoverUrl;
        public ArrayList<Integer> updates;
        // 标签
        public ArrayList<ComicTag> tags;
        public String briefIntro;
        public String shareUrl;
        public int originalChpSinglePrice;
        public int chpSinglePoint;
        public int finishState;
        /**
         * writeFields does not store overtInfo, limitedActivities or nowTime, so a ComicInfo
         * rebuilt through readFieldsVersioned has null overtInfo and limitedActivities and a
         * nowTime of 0.
         */
        public OvertInfo overtInfo;
        // 限时信息列表
        public ArrayList<LimitedActivity> limitedActivities;
        // 当前时间
        public long nowTime;
        /**
         * 额外的标志位
         */
        public boolean extraFlag;

        /**
         * Copies a subset of Comic fields. languageId, shareUrl, updates, chpSinglePoint,
         * overtInfo, limitedActivities and nowTime keep their defaults. A null argument yields an
         * empty ComicInfo with comicId 0 instead of null.
         */
        public static ComicInfo fromComic(Comic c) {
            if (c == null) {
                return new ComicInfo();
            }
            ComicInfo comic = new ComicInfo();
            comic.comicId = c.id;
            comic.title = c.title;
            int lastReadSeqNo = c.lastReadedSeqNo;
            comic.artistNames = (ArrayList<String>) c.artistName;
            comic.originalChpSinglePrice = c.originalChpSinglePrice;
            comic.commentCount = c.commentCount;
            comic.collectCount = c.collectCount;
            comic.finishState = c.finishState;
            comic.pgvCount = c.pgvCount;
            comic.briefIntro = c.briefIntrd;
            comic.horizontalCoverUrl = c.horizontalCoverUrl;
            comic.squareCoverUrl = c.squareCoverUrl;
            comic.latedSeqno = c.latedSeqNo;
            comic.horizontalCoverThumbUrl = c.horizontalCoverThumbUrl;
            comic.goodCount = c.goodCount;
            // tags stays null when AppUtils.isListEmpty reports no source tags, whereas parseComic
            // gives an empty list in that case. The capacity 5 is only the initial size; the list
            // grows as tags are added.
            if (!AppUtils.isListEmpty(c.tags)) {
                comic.tags = new ArrayList<>(5);
                for (Comic.ComicTag t : c.tags) {
                    ComicTag tag = ComicTag.fromComicTag(t);
                    comic.tags.add(tag);
                }
            }
            return comic;
        }

        /**
         * Fields go under short numeric string keys that readFieldsVersioned reads back, so both
         * methods must change together. A key that is read only above some stored version must
         * keep its number.
         */
        @Override
        public void writeFields(JSONObject object) throws JSONException {
            object.put("1", comicId);
            object.put("2", horizontalCoverUrl);
            object.put("4", title);
            if (artistNames != null) {
                final int count = artistNames.size();
                JSONArray array = new JSONArray();
                for (int i = 0; i < count; i++) {
                    String name = artistNames.get(i);
                    // Null names are dropped, so the stored array can be shorter than artistNames.
                    // For example, ["A", null, "B"] is written as ["A","B"].
                    if (name != null) {
                        array.put(name);
                    }
                }
                object.put("5", array);
            } else {
                // With org.json, putting a null value removes the key. On read, opt then returns
                // null and artistNames stays null.
                object.put("5", null);
            }
            object.put("6", briefIntro);
            object.put("7", goodCount);
            object.put("8", commentCount);
            object.put("9", collectCount);
            object.put("10", pgvCount);
            object.put("11", latedSeqno);
            object.put("13", shareUrl);
            if (tags != null) {
                final int count = tags.size();
                JSONArray array = new JSONArray();
                for (int i = 0; i < count; i++) {
                    ComicInfo.ComicTag tag = tags.get(i);
                    // Each tag is stored through its own toJsonObject. A null tag, or a null
                    // result from that call, is left out of the array.
                    JSONObject czTag = tag != null ? tag.toJsonObject() : null;
                    if (czTag != null) {
                        array.put(czTag);
                    }
                }
                object.put("14", array);
            } else {
                object.put("14", null);
            }
            if (updates != null) {
                final int count = updates.size();
                JSONArray array = new JSONArray();
                for (int i = 0; i < count; i++) {
                    Integer update = updates.get(i);
                    if (update != null) {
                        array.put(update);
                    }
                }
                object.put("15", array);
            } else {
                object.put("15", null);
            }
            object.put("16", squareCoverUrl);
            object.put("18", originalChpSinglePrice);
            object.put("19", finishState);
            object.put("20", languageId);
            object.put("21", chpSinglePoint);
            object.put("24", horizontalCoverThumbUrl);
        }

        /**
         * storedVersion is the version the record was written with. Keys added later are read only
         * when that version is high enough, so older records load with defaults for them. Example:
         * with storedVersion 4, finishState and languageId are read, chpSinglePoint stays 0 and
         * horizontalCoverThumbUrl stays null.
         */
        @Override
        public void readFieldsVersioned(JSONObject object, int storedVersion) throws JSONException {
            // Keys 1, 7 to 11 and 18 use get*, so a record missing any of them fails to load with
            // JSONException. The string keys use optString and become "" when missing.
            comicId = object.getLong("1");
            horizontalCoverUrl = object.optString("2");
            title = object.optString("4");
            Object artistName = object.opt("5");
            if (artistName instanceof JSONArray) {
                JSONArray array = (JSONArray) artistName;
                final int count = array.length();
                for (int i = 0; i < count; i++) {
                    Object obj = array.get(i);
                    if (obj instanceof String) {
                        // The list is created lazily, so artistNames stays null when the stored
                        // array is absent or holds no strings. Non-string elements are skipped,
                        // and names are appended to a list that already exists on this instance.
                        if (artistNames == null) {
                            artistNames = new ArrayList<>();
                        }
                        artistNames.add((String) obj);
                    }
                }
            }
            briefIntro = object.optString("6");
            goodCount = object.getInt("7");
            commentCount = object.getInt("8");
            collectCount = object.getInt("9");
            pgvCount = object.getInt("10");
            latedSeqno = object.getInt("11");
            shareUrl = object.optString("13");
            Object tagsArray = object.opt("14");
            if (tagsArray instanceof JSONArray) {
                JSONArray array = (JSONArray) tagsArray;
                final int count = array.length();
                for (int i = 0; i < count; i++) {
                    Object obj = array.get(i);
                    if (obj instanceof JSONObject) {
                        if (tags == null) {
                            tags = new ArrayList<>();
                        }
                        // Each nested object is turned into a ComicTag through fromJsonObject, the
                        // read-side counterpart of the toJsonObject call in writeFields.
                        // Non-object elements are skipped.
                        ComicInfo.ComicTag tag = fromJsonObject((JSONObject) obj, ComicInfo.ComicTag.class);
                        tags.add(tag);
                    }
                }
            }
            Object updatesArray = object.opt("15");
            if (updatesArray instanceof JSONArray) {
                JSONArray array = (JSONArray) updatesArray;
                final int count = array.length();
                // Unlike the two lists above, updates is allocated up front, so an empty stored
                // array gives an empty list. Every element must be an int or the read throws.
                updates = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    updates.add(array.getInt(i));
                }
            }
            squareCoverUrl = object.optString("16");
            originalChpSinglePrice = object.getInt("18");
            // Keys 19 and 20 need stored version 2 or more, key 21 version 5 or more, and key 24
            // version 11 or more. Below these, the matching fields keep their defaults.
            if (storedVersion >= 2) {
                finishState = object.getInt("19");
                languageId = object.getLong("20");
            }
            if (storedVersion >= 5) {
                chpSinglePoint = object.getInt("21");
            }
            if (storedVersion >= 11) {
                horizontalCoverThumbUrl = object.optString("24");
            }
        }

        /**
         * Struct converted from {@link Comic.ComicTag}
         */
        public static class ComicTag extends BaseJsonModel implements Serializable {

            private static final long serialVersionUID = -5328078012867237096L;

            public long tagId;
            public String name;

            /**
             * t must not be null, since its fields are read directly.
             */
            public static ComicTag fromComicTag(Comic.ComicTag t) {
                ComicTag tag = new ComicTag();
                tag.tagId = t.tagId;
                tag.name = t.name;
                return tag;
            }

            /**
             * Key 1 holds tagId and key 2 the name. readFieldsVersioned requires key 1 but accepts
             * a missing name as an empty string.
             */
            @Override
            public void writeFields(JSONObject object) throws JSONException {
                object.put("1", tagId);
                object.put("2", name);
            }

            @Override
            public void readFieldsVersioned(JSONObject object, int storedVersion) throws JSONException {
                tagId = object.getLong("1");
                name = object.optString("2");
            }
        }

        /**
         * Activities that limited by the specified time
         */
        public static class LimitedActivity extends BaseJsonModel implements Serializable {

            private static final long serialVersionUID = -1763957639284638171L;

            // activity type, 2 carries a discount
            public int type;
            public String title;
            public long nowTime;
            public long endTime;

            /**
             * title, type, now_time and end_time are required. Type 2 entries must also carry an
             * integer discount, or parse throws.
             */
            static ComicInfo.LimitedActivity parse(JSONObject object) throws JSONException {
                ComicInfo.LimitedActivity activity = new ComicInfo.LimitedActivity();
                activity.title = object.getString("title");
                activity.type = object.getInt("type");
                if (activity.type == 2) {
                    object.getInt("discount");
                }
                activity.nowTime = object.getLong("now_time");
                activity.endTime = object.getLong("end_time");
                return activity;
            }

            /**
             * Only type and title are stored. After a read, nowTime and endTime are 0, so
             * time-based checks need freshly parsed data.
             */
            @Override
            public void writeFields(JSONObject object) throws JSONException {
                object.put("1", type);
                object.put("2", title);
            }

            @Override
            public void readFieldsVersioned(JSONObject object, int storedVersion) throws JSONException {
                type = object.getInt("1");
                title = object.optString("2");
            }
        }

        /**
         * Not a BaseJsonModel, so it has no writeFields pair and is filled only by parse from
         * server JSON.
         */
        public static class OvertInfo implements Serializable {

            private static final long serialVersionUID = -563823659360375762L;

            public int overtType;
            public int discount;
            public int crazyUpdateChpCount; // 连载更新话数

            /**
             * overt_type is required; discount and crazy_update_chp_count become 0 when missing.
             */
            static ComicInfo.OvertInfo parse(JSONObject object) throws JSONException {
                ComicInfo.OvertInfo info = new ComicInfo.OvertInfo();
                info.overtType = object.getInt("overt_type");
                info.discount = object.optInt("discount");
                info.crazyUpdateChpCount = object.optInt("crazy_update_chp_count");
                return info;
            }
        }
    }
}
