/*
 * Parses one page of purchase records from "record_list", one PurchaseRecord per entry, plus a
 * has-next-page flag.
 */
package com.tencent.wecomic.comic.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecordResponse extends ServerResponse {
    public static class PurchaseRecord implements Serializable {
        /**
         * A fixed serialVersionUID keeps serialized records readable while the fields stay
         * compatible.
         */
        private static final long serialVersionUID = 72347392046471L;

        public long microPrice;
        public String currency;
        public int coins;
        public int presentCoins;
        public long createTime;
    }

    public ArrayList<PurchaseRecord> records;
    public boolean hasNextPage;

    /**
     * Every record must also carry "buy_no", though it is not stored, and any missing key fails
     * the whole page. The amount comes as microprice with its currency, and coins and present
     * coins are kept separate.
     */
    static PurchaseRecord parsePurchaseRecord(JSONObject obj) throws JSONException {
        PurchaseRecord record = new PurchaseRecord();
        String buyNo = obj.getString("buy_no");
        record.microPrice = obj.getLong("microprice");
        record.currency = obj.getString("currency");
        record.coins = obj.getInt("coins");
        record.presentCoins = obj.getInt("present_coins");
        record.createTime = obj.getLong("create_time");
        return record;
    }

    protected void parseData(JSONObject obj) throws JSONException {
        JSONArray recordListArr = obj.getJSONArray("record_list");

        int hasNextInt = obj.optInt("has_next_page",0);
        // An absent has_next_page counts as 0; only 1 sets hasNextPage.
        hasNextPage = (hasNextInt == 1);

        int cntItem = recordListArr.length();
        records = new ArrayList<PurchaseRecord>(cntItem);

        for (int i = 0; i < cntItem; ++i) {
            JSONObject oneRecordJson = recordListArr.getJSONObject(i);
            PurchaseRecord record = parsePurchaseRecord(oneRecordJson);
            records.add(record);
        }
    }
}
