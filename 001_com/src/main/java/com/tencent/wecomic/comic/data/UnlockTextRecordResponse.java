/*
 * Parses one page of unlock records from "record_list" that keep their unlock text and record
 * time, plus a has-next-page flag.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnlockTextRecordResponse extends ServerResponse {
    public static class UnlockTextRecord {
        public String title;
        public String unlockText;
        public int point;
        public long recordTime;
    }

    public ArrayList<UnlockTextRecord> records;
    public boolean hasNextPage;

    /**
     * All four keys are required, so a record missing any of them fails the whole page.
     */
    private static UnlockTextRecord parseUnlockTextRecord(JSONObject obj) throws JSONException {
        UnlockTextRecord ret = new UnlockTextRecord();
        ret.title = obj.getString("title");
        ret.unlockText = obj.getString("unlock_text");
        ret.point = obj.getInt("point");
        ret.recordTime = obj.getLong("record_time");
        return ret;
    }

    protected void parseData(JSONObject obj) throws JSONException {
        JSONArray arr = obj.getJSONArray("record_list");

        // has_next_page may be absent, in which case it counts as 0; only 1 sets hasNextPage.
        int hasNextInt = obj.optInt("has_next_page",0);
        hasNextPage = (hasNextInt == 1);

        int cnt = arr.length();
        records = new ArrayList<UnlockTextRecord>(cnt);
        for (int i = 0; i < cnt; ++i) {
            JSONObject oneRecordJson = arr.getJSONObject(i);
            UnlockTextRecord record = parseUnlockTextRecord(oneRecordJson);
            records.add(record);
        }
    }
}
