/*
 * Pairs a comic with the chapter refs downloaded for it and serializes them as key "1" for the
 * comic JSON and key "2" for an array of chapter JSON objects; equality is by comic id.
 */
package com.tencent.wecomic;

import com.tencent.wecomic.model.ComicInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadHistory implements JsonConvertible, Serializable {
    private static final long serialVersionUID = 2430373203485513013L;

    public ArrayList<ChapterRef> chapters;
    public ComicInfo comic;

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof DownloadHistory) {
            // Both histories need a non-null comic here; two histories for comic 42 are equal
            // whatever chapters they hold.
            return comic.id == ((DownloadHistory) obj).comic.id;
        }
        return false;
    }

    @Override
    public final JSONObject toJson() {
        try {
            final JSONObject root = new JSONObject();

            // field 1, comic
            if (comic != null) {
                root.put("1", comic.toJson());
            } else {
                // A null comic or chapter list drops its key, since org.json removes keys put with
                // null.
                root.put("1", null);
            }

            // field 2, chapters
            if (chapters != null) {
                final int subSize = chapters.size();
                final JSONArray arr = new JSONArray();
                for (int subIndex = 0; subIndex < subSize; ++subIndex) {
                    final ChapterRef chapterRef = chapters.get(subIndex);
                    // Null refs and refs that fail to convert are skipped.
                    final JSONObject subObj = (chapterRef != null) ? chapterRef.toJson() : null;
                    if (subObj != null) {
                        arr.put(subObj);
                    }
                }
                root.put("2", arr);
            } else {
                root.put("2", null);
            }

            return root;
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
