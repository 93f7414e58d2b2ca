/*
 * Reads the update offer: each flag is true only when its state equals 2, and a missing state
 * defaults to 1, which gives false; title and content default to empty strings.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONObject;

public class UpdateConfig extends ServerResponse {

    public boolean hasUpdate;

    public boolean forceUpdate;
    public String title;
    public String content;

    @Override
    protected void parseData(JSONObject jsonData){
        hasUpdate = jsonData.optInt("update_state", 1) == 2 ;
        forceUpdate = jsonData.optInt("force_state", 1) == 2 ;
        title = jsonData.optString("title");
        content = jsonData.optString("content");
    }
}
