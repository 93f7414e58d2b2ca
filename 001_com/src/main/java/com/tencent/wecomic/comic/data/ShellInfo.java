/*
 * Reads usable_watch, remaining_num and give_away_shell as required integers from the response
 * data; a missing or non-numeric value makes the parse throw JSONException.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellInfo extends ServerResponse {
    public int usableWatch;
    public int remainingNum;
    public int giveAwayShell;

    @Override
    protected void parseData(JSONObject jsonData) throws JSONException {
        usableWatch = jsonData.getInt("usable_watch");
        remainingNum = jsonData.getInt("remaining_num");
        jsonData.getString("last_date");
        giveAwayShell = jsonData.getInt("give_away_shell");
        jsonData.optInt("remaining_num");
    }
}
