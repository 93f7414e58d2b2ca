/*
 * Turns one comic entry from a server JSON object into a ComicInfo holder through the static
 * parseComicInfo. Required keys throw JSONException when they are absent, while the tag list is
 * optional.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicParser {

    public static class ComicInfo {
        public long comicId = 0L;
        public String title = null;
        public String coverHUrl = null;
        public String coverSUrl = null;
        public int pgvCount = 0;
        public int latedSeqno = 0;
        public ComicListResponse2.ComicInfo.OvertInfo overtInfo = null;
        public ArrayList<String> tags = null;

        public boolean flagged;
    }

    /**
     * Fills every field from obj. The tags field is always a non-null list, and it is empty when
     * "tag" is missing or is not an array.
     */
    static ComicInfo parseComicInfo(JSONObject obj) throws JSONException {
        ComicInfo item = new ComicInfo();
        item.comicId = obj.getLong("comic_id");
        item.title = obj.getString("title");
        item.coverHUrl = obj.getString("cover_h_url");
        item.coverSUrl = obj.getString("cover_s_url");
        item.pgvCount = obj.getInt("pgv_count");
        item.latedSeqno = obj.getInt("lated_seqno");
        item.overtInfo = ComicListResponse2.ComicInfo.OvertInfo.parse(obj.getJSONObject("overt_info"));
        item.tags = new ArrayList<String>();
        JSONArray tags = obj.optJSONArray("tag");
        if (tags != null) {
            int tagsLength = tags.length();
            for (int i = 0; i < tagsLength; ++i) {
                // Each tag element must be an object with a "name" string, so [{"name":"action"}]
                // yields ["action"].
                JSONObject tagObject = tags.getJSONObject(i);
                item.tags.add(tagObject.getString("name"));
            }
        }
        return item;
    }
}
