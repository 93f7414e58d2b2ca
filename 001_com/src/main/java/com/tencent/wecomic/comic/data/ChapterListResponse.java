/*
 * Parses a list of comic chapters from the data object: parseChapter turns one JSON object into a
 * Chapter, and parseData loops over the array. parseChapter is package-visible, so the picture
 * reply reuses it for a single chapter and then adds its own CDN prefix to the cover.
 * LimitedActivity is an optional per-chapter block of type and discount that can also travel in a
 * Parcel.
 */
package com.tencent.wecomic.comic.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterListResponse extends ServerResponse {

    public static class Chapter {

        public long chapterId;
        public int vipState;
        public String title;
        public int seqNo;
        public String cover;
        public boolean allowPointBuy;
        public boolean allowDownload;
        public boolean allowAdBuy;
        public String publishDate;
        public int goodCount;
        public int commentCount;
        public int chapterPrice;
        public int chapterPoint;
        public boolean fastPass;
        public long publishTime;
        public LimitedActivity limitedActivity;

        /**
         * The Parcel layout is two ints, type then discount. writeToParcel and CREATOR must keep
         * this same order, or the values swap when read back.
         */
        public static class LimitedActivity implements Parcelable {
            public int type;
            public int discount;

            public LimitedActivity()
            {

            }

            /**
             * Both "type" and "discount" are required, so a missing key throws a JSONException
             * rather than defaulting to 0.
             */
            public static LimitedActivity fromJson(JSONObject obj) throws JSONException {
                LimitedActivity ll = new LimitedActivity();
                ll.type = obj.getInt("type");
                ll.discount = obj.getInt("discount");
                return ll;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(type);
                dest.writeInt(discount);
            }

            public static final Creator<LimitedActivity> CREATOR = new Creator<LimitedActivity>()
            {
                @Override
                public LimitedActivity createFromParcel(Parcel source) {
                    LimitedActivity l = new LimitedActivity();
                    l.type = source.readInt();
                    l.discount = source.readInt();
                    return l;
                }

                @Override
                public LimitedActivity[] newArray(int size) {
                    return new LimitedActivity[size];
                }
            };
        }

    }

    public ArrayList<Chapter> chapters;

    /**
     * Keys read with get* are required and abort the whole parse if missing. Keys read with opt*
     * fall back to "" or 0, so cover, counts, point and ad buy state and publish date may be
     * absent. pic_size and pic_count must be present even though no field stores them.
     */
    static Chapter parseChapter(JSONObject obj) throws JSONException {
        Chapter chapter = new Chapter();
        chapter.chapterId = obj.getLong("chapter_id");
        chapter.vipState = obj.getInt("vip_state");
        chapter.title = obj.getString("title");
        chapter.seqNo = obj.getInt("seq_no");
        int picSize = obj.getInt("pic_size");
        int picCount = obj.getInt("pic_count");
        chapter.cover = obj.optString("cover");
        chapter.goodCount = obj.optInt("good_count");
        chapter.commentCount = obj.optInt("comment_count");
        int buyState = obj.optInt("allow_point_buy_state");
        // Each state flag maps only the value 2 to true. A missing optional state is read as 0 and
        // so gives false.
        chapter.allowPointBuy = (buyState == 2);

        int adBuyState = obj.optInt("allow_ad_buy_state");
        chapter.allowAdBuy = (adBuyState == 2);
        chapter.publishDate = obj.optString("publish_date");
        int downloadState = obj.getInt("allow_download_state");
        chapter.allowDownload = (downloadState == 2);
        chapter.chapterPrice = obj.getInt("chp_price");
        chapter.chapterPoint = obj.getInt("chp_point");
        int fastPassState = obj.getInt("fast_pass_state");
        chapter.fastPass = (fastPassState == 2);
        // publish_time is required only for fast-pass chapters; for other chapters publishTime
        // stays 0.
        if (chapter.fastPass) {
            chapter.publishTime = obj.getLong("publish_time");
        }
        JSONObject limitedActivity = obj.optJSONObject("limited_activity");
        if (limitedActivity != null) {
            chapter.limitedActivity = Chapter.LimitedActivity.fromJson(limitedActivity);
        }
        return chapter;
    }

    protected void parseData(JSONObject obj) throws JSONException {
        JSONArray chapterArr;
        // "chapter_list" wins when both keys exist. With neither key the parse fails instead of
        // yielding an empty list.
        if (obj.has("chapter_list")) {
            chapterArr = obj.getJSONArray("chapter_list");
        } else if (obj.has("chapter")) {
            chapterArr = obj.getJSONArray("chapter");
        } else {
            throw new JSONException("Not indicating a valid chapter list");
        }

        String cdnBaseUrl = obj.optString("cdn_base_url");
        int cnt = chapterArr.length();
        chapters = new ArrayList<Chapter>(cnt);
        for (int i = 0; i < cnt; ++i) {
            JSONObject chapterObj = chapterArr.getJSONObject(i);
            Chapter chapter = parseChapter(chapterObj);
            // optString gives "" when the key is missing, and then the cover is left as sent. With
            // base "B/" and cover "c.jpg", the stored cover becomes "B/c.jpg".
            if (cdnBaseUrl.length() > 0) {
                chapter.cover = cdnBaseUrl + chapter.cover;
            }
            chapters.add(chapter);
        }
    }
}
