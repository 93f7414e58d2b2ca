package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageResolutionConfig extends ServerResponse {

    /**
     * The app's level: 0 (low) when the server reports 2, its code for low; any other value
     * leaves 1 (high).
     */
    public int resolution = 1;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        int r = data.getInt("image_resolution");
        if (r == 2) {
            resolution = 0;
        }
    }
}
