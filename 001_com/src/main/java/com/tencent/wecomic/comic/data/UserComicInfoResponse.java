/*
 * Reads the user's collection state and last-read chapter from a nested user_comic_info object.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画用户信息.
 */
public class UserComicInfoResponse extends ServerResponse {
    // 用户收藏状态
    public int collectionState;
    public ReadHistory readHistory;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        JSONObject infoObject = data.getJSONObject("user_comic_info");
        // collection_state is required and kept as a raw code.
        collectionState = infoObject.getInt("collection_state");
        // readHistory is created on every parse, so it is not null afterwards. When read_history
        // is absent, its fields stay at -1.
        readHistory = new ReadHistory();
        JSONObject historyObject = infoObject.optJSONObject("read_history");
        if (historyObject != null) {
            readHistory.chapterId = historyObject.getLong("chapter_id");
            readHistory.chapterNumber = historyObject.getInt("chapter_seqno");
        }
    }

    public static class ReadHistory {
        public long chapterId = -1;
        public int chapterNumber = -1;

        @Override
        public String toString() {
            return "ReadHistory" + "{" +
                    "pChapterID=" + chapterId +
                    ", pChapterNumber=" + chapterNumber +
                    '}';
        }
    }
}
