/*
 * Reads three required integers, balance, point and last_three_day_point, from the response data;
 * if any is missing or not numeric, getInt throws and parsing stops.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinBalance extends ServerResponse {
    public int point;
    public int balance;
    public int lastThreeDayPoint;

    @Override
    protected void parseData(JSONObject jsonData) throws JSONException {
        balance = jsonData.getInt("balance");
        point = jsonData.getInt("point");
        lastThreeDayPoint = jsonData.getInt("last_three_day_point");
    }
}
