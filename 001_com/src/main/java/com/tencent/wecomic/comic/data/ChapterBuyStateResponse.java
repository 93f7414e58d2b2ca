/*
 * Parses the data object of a chapter purchase-state reply into two lists of chapter ids and one
 * flag. Both "chapter_buy_list" and "temp_unlock_chapter_list" must be present as arrays of
 * objects, each with "chapter_id", or parsing fails with a JSONException.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterBuyStateResponse extends ServerResponse {
    public ArrayList<Long> boughtChapterIds;
    public ArrayList<Long> tempUnlockChapterIds;
    public boolean allUnlocked;

    protected void parseData(JSONObject obj) throws JSONException {
        JSONArray boughtArr = obj.getJSONArray("chapter_buy_list");
        int cntBought = boughtArr.length();
        boughtChapterIds = new ArrayList<>(cntBought);
        for (int i = 0; i < cntBought; ++i) {
            JSONObject boughtObj = boughtArr.getJSONObject(i);
            long chapterId = boughtObj.getLong("chapter_id");
            boughtChapterIds.add(chapterId);
        }

        JSONArray tempArr = obj.getJSONArray("temp_unlock_chapter_list");
        int cntTemp = tempArr.length();
        tempUnlockChapterIds = new ArrayList<>(cntTemp);
        for (int i = 0; i < cntTemp; ++i) {
            JSONObject tempObj = tempArr.getJSONObject(i);
            long chapterId = tempObj.getLong("chapter_id");
            tempUnlockChapterIds.add(chapterId);
        }

        int allUnlockInt = obj.getInt("all_unlock_state");
        // Only a state of exactly 2 counts as all unlocked; 0, 1 or any other number gives false.
        allUnlocked = (allUnlockInt == 2);
    }
}
