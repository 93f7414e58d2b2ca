/*
 * Reads watch status: usable ticket count, remaining free views and rand_key, all required, plus
 * is_new, where only 1 gives true.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchStatusResponse extends ServerResponse {
    /**
     * 当前可用观看券数目
     */
    public int usableWatch;
    /**
     * 剩余免费观看次数
     */
    public int remainingNum;
    public String randKey;
    /**
     * 是否是新增免费观看礼包标记
     */
    public boolean isNew;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        usableWatch = data.getInt("usable_watch");
        remainingNum = data.getInt("remaining_num");
        randKey = data.getString("rand_key");
        // next_usable_difftime and last_date must also be present with the right types, or parsing
        // throws.
        data.getLong("next_usable_difftime");
        isNew = data.getInt("is_new") == 1;
        data.getString("last_date");
    }
}
