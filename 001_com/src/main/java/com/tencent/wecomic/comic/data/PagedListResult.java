/*
 * Converts data_list into a list of ComicInfo objects built by ComicParser, keeping array order,
 * and then reads the next-page flag.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagedListResult extends ServerResponse {
    public ArrayList<ComicParser.ComicInfo> items;
    public boolean hasNextPage;

    @Override
    protected void parseData(JSONObject jsonData) throws JSONException {
        JSONArray dataListArray = jsonData.getJSONArray("data_list");
        int size = dataListArray.length();
        items = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            JSONObject arrayItem = dataListArray.getJSONObject(i);
            items.add(ComicParser.parseComicInfo(arrayItem));
        }

        // Unlike the flags elsewhere that test for 2, this one is true only for 1; a missing key
        // falls back to 0, so it reads false.
        hasNextPage = jsonData.optInt("has_next_page", 0) == 1;
    }
}
