/*
 * Flat record of an id, title, author, chapter count, cover URL, status, rating, last-read time
 * and summary, serialized in declaration order under keys "1" to "9".
 */
package com.tencent.wecomic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

// user info
public final class UserInfo implements JsonConvertible, Serializable {
    private static final long serialVersionUID = -38261247363519L;
    public long id;
    public String title;
    public String author;
    public int chapterCount;
    public String coverUrl;
    public int status;
    public int rating;
    public int lastReadTime;
    public String summary;

    @Override
    public final JSONObject toJson() {
        try {
            final JSONObject root = new JSONObject();
            root.put("1", id);
            root.put("2", title);
            root.put("3", author);
            root.put("4", chapterCount);
            root.put("5", coverUrl);
            root.put("6", status);
            root.put("7", rating);
            // lastReadTime is an int, so it goes out as a JSON int, unlike the long time fields in
            // the other models; any null string above removes its key.
            root.put("8", lastReadTime);
            root.put("9", summary);
            return root;
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
