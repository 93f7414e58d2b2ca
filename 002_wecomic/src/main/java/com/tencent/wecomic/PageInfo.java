/*
 * Stores one page's image URL, width and height and writes them under keys "1", "2" and "3".
 */
package com.tencent.wecomic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageInfo implements JsonConvertible, Serializable {
    private static final long serialVersionUID = -50956384528394649L;
    public String imageUrl;
    public int width;
    public int height;

    @Override
    public final JSONObject toJson() {
        try {
            final JSONObject root = new JSONObject();
            // A null imageUrl is put as null, which org.json treats as removing key "1".
            root.put("1", imageUrl);
            root.put("2", width);
            root.put("3", height);
            return root;
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
