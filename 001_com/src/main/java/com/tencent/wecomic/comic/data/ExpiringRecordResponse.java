/*
 * Parses one page of point records with expiry times from "record_list", plus a has-next-page
 * flag.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpiringRecordResponse extends ServerResponse {
    public static class ExpiringRecord {
        public String title;
        public long recordTime;
        public long expireAtTime;
        public int point;
    }

    public ArrayList<ExpiringRecord> records;
    public boolean hasNextPage;

    /**
     * All four keys are required in every record, so one missing key fails the whole page.
     */
    private static ExpiringRecord parseExpiringRecord(JSONObject obj) throws JSONException {
        ExpiringRecord ret = new ExpiringRecord();
        ret.title = obj.getString("title");
        ret.point = obj.getInt("point");
        ret.recordTime = obj.getLong("record_time");
        ret.expireAtTime = obj.getLong("expire_at_time");
        return ret;
    }

    protected void parseData(JSONObject obj) throws JSONException {
        // The array is fetched first, so a missing "record_list" throws before the paging flag is
        // read.
        JSONArray arr = obj.getJSONArray("record_list");

        int hasNextInt = obj.optInt("has_next_page",0);
        // has_next_page defaults to 0 when absent; only 1 sets hasNextPage.
        hasNextPage = (hasNextInt == 1);

        int cnt = arr.length();
        records = new ArrayList<ExpiringRecord>(cnt);
        for (int i = 0; i < cnt; ++i) {
            JSONObject oneRecordJson = arr.getJSONObject(i);
            ExpiringRecord record = parseExpiringRecord(oneRecordJson);
            records.add(record);
        }
    }
}
