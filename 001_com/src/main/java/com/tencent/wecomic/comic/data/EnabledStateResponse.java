/*
 * Reads one required "state" int from the data object; only the value 2 sets enabled.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class EnabledStateResponse extends ServerResponse {
    public boolean enabled;

    protected void parseData(JSONObject obj) throws JSONException {
        enabled = (obj.getInt("state") == 2);
    }
}
