/*
 * Reads an optional floating-window block. When "floating_window" is missing or is not an object,
 * hasFloatingWindow stays false and icon, linkType and linkUrl keep their defaults.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingWindowResponse extends ServerResponse {
    public boolean hasFloatingWindow;
    public String icon;
    public int linkType;
    public String linkUrl;

    protected void parseData(JSONObject obj) throws JSONException {
        Object floatObj = obj.opt("floating_window");
        if (floatObj instanceof JSONObject) {
            JSONObject floatJson = (JSONObject) floatObj;
            // Once the block exists, all three keys are required.
            hasFloatingWindow = true;
            icon = floatJson.getString("icon");
            linkType = floatJson.getInt("link_type");
            linkUrl = floatJson.getString("link_url");

        }
    }
}
