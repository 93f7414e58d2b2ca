/*
 * Records where reading stopped, by comic id, chapter id, page index and offset, and writes those
 * under keys "1" to "4".
 */
package com.tencent.wecomic.model;

import com.tencent.wecomic.JsonConvertible;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReadProgress implements JsonConvertible, Serializable {
    private static final long serialVersionUID = -1091812582042744993L;

    /**
     * Both ids and the page index start at -1, so an unfilled progress writes -1 for each, while
     * offset starts at 0.
     */
    public long comicId = -1;
    public long chapterId = -1;
    public int pageIndex = -1;
    public int offset;

    @Override
    public final JSONObject toJson() {
        try {
            final JSONObject root = new JSONObject();
            root.put("1", comicId);
            root.put("2", chapterId);
            root.put("3", pageIndex);
            root.put("4", offset);
            return root;
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
