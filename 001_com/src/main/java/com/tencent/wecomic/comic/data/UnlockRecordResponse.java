/*
 * Parses one page of unlock records from "record_list", plus a has-next-page flag, into
 * UnlockRecord entries holding a title, points and an expiry time.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnlockRecordResponse extends ServerResponse {
    public static class UnlockRecord {
        public String title;
        public int point;
        public long expireAtTime;
    }

    public ArrayList<UnlockRecord> unlockRecords;
    public boolean hasNextPage;

    /**
     * unlock_text, record_type, type and record_time must all be present in each record or the
     * page fails, yet only title, point and expire_at_time are kept.
     */
    private static UnlockRecord parseUnlockRecord(JSONObject obj) throws JSONException {
        UnlockRecord record = new UnlockRecord();
        record.title = obj.getString("title");
        record.point = obj.getInt("point");
        String unlockTxt = obj.getString("unlock_text");
        int recordType = obj.getInt("record_type");
        int type = obj.getInt("type");
        long recordTime = obj.getLong("record_time");
        record.expireAtTime = obj.getLong("expire_at_time");
        return record;
    }

    protected void parseData(JSONObject obj) throws JSONException {
        JSONArray recordListArr = obj.getJSONArray("record_list");

        int hasNextInt = obj.optInt("has_next_page",0);
        // An absent has_next_page counts as 0; only 1 sets the flag.
        hasNextPage = (hasNextInt == 1);

        int cntItem = recordListArr.length();
        unlockRecords = new ArrayList<UnlockRecord>(cntItem);

        for (int i = 0; i < cntItem; ++i) {
            JSONObject oneRecordJson = recordListArr.getJSONObject(i);
            UnlockRecord record = parseUnlockRecord(oneRecordJson);
            unlockRecords.add(record);
        }
    }
}
