/*
 * Parses a search reply with three parts: suggested keywords from "search_list", optional
 * pre-filled input text, and matching comics from "serach_comic". ComicListResponse2.parseComic
 * builds the comics, the same parser ComicInfoResponse uses.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResponse extends ServerResponse {
    public static class SearchKeyword {
        public long comicId;
        public String keyword;
        public int type;
    }

    public ArrayList<ComicListResponse2.ComicInfo> comics;
    public ArrayList<SearchKeyword> keywords;
    public String preInput;

    protected void parseData(JSONObject obj) throws JSONException {
        JSONArray keywordList = obj.getJSONArray("search_list");
        int keywordNum = keywordList.length();
        keywords = new ArrayList<SearchKeyword>(keywordNum);
        // Each keyword entry must also carry "id", "state" and "sort" as numbers, or the parse
        // fails, though only comic_id, keyword and type are kept.
        for (int i = 0; i < keywordNum; i++) {
            JSONObject keywordObj = keywordList.getJSONObject(i);
            SearchKeyword keyword = new SearchKeyword();
            keyword.comicId = keywordObj.getLong("comic_id");
            long id = keywordObj.getLong("id");
            keyword.keyword = keywordObj.getString("keyword");
            int state = keywordObj.getInt("state");
            int sort = keywordObj.getInt("sort");
            keyword.type = keywordObj.getInt("type");
            keywords.add(keyword);
        }
        // pre_input is optional and becomes "" when missing.
        preInput = obj.optString("pre_input");
        // The comic array is required even when the keyword list is empty.
        JSONArray comicList = obj.getJSONArray("serach_comic");
        int comicNum = comicList.length();
        comics = new ArrayList<ComicListResponse2.ComicInfo>(comicNum);
        for (int i = 0; i < comicNum; i++) {
            JSONObject comicObj = comicList.getJSONObject(i);
            comics.add(ComicListResponse2.parseComic(comicObj));
        }
    }
}
