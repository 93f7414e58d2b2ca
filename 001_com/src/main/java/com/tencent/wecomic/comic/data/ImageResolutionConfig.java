package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageResolutionConfig extends ServerResponse {

    /**
     * Stays 1 unless the server reports exactly 2; any other value, including 1, leaves it at 1.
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
