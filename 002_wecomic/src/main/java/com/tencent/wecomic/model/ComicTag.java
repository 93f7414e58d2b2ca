/*
 * Pairs a tag id with its name and writes them as {"1": id, "2": name}; ComicInfo nests one such
 * object per tag under key "14".
 */
package com.tencent.wecomic.model;

import com.tencent.wecomic.JsonConvertible;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ComicTag implements JsonConvertible, Serializable {
    private static final long serialVersionUID = -5328078012867237096L;
    public long id;
    public String name;

    @Override
    public final JSONObject toJson() {
        try {
            final JSONObject root = new JSONObject();
            root.put("1", id);
            // A null name drops key "2", leaving only the id.
            root.put("2", name);
            return root;
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
