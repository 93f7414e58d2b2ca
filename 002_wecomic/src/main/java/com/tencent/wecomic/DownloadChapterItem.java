/*
 * Describes one chapter with its page list. Items sort by index but are identified by id, and each
 * flattens itself, with nested PageInfo JSON, into an object keyed "1" to "5".
 */
package com.tencent.wecomic;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadChapterItem implements JsonConvertible, Serializable, Comparable {
    private static final long serialVersionUID = -5385603917L;
    public long id;
    public long comicId;
    public int index;
    public long updateTime;
    public ArrayList<PageInfo> pages;

    @Override
    public final int compareTo(Object chapter) {
        // Throws ClassCastException for anything other than a DownloadChapterItem.
        return compareIndex((DownloadChapterItem) chapter);
    }

    @Override
    public final boolean equals(Object obj) {
        // Two DownloadChapterItems are equal when they have the same chapter id.
        if (this == obj) {
            return true;
        }
        if (obj instanceof DownloadChapterItem) {
            return id == ((DownloadChapterItem) obj).id;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves, in line with equals
        // on id; id 0x100000002 gives 1 ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }

    // helper
    private int compareIndex(DownloadChapterItem chapter) {
        if (this.index < chapter.index) {
            return -1;
        } else if (this.index == chapter.index) {
            return 0;
        }
        return 1;
    }

    @Override
    public final JSONObject toJson() {
        try {
            final JSONObject root = new JSONObject();
            root.put("1", id);
            root.put("2", comicId);
            root.put("3", index);
            root.put("4", updateTime);

            // field 5 => pages
            if (this.pages != null) {
                // Null pages and pages whose toJson returns null are dropped, so the array can be
                // shorter than the list.
                final int subSize = this.pages.size();
                final JSONArray arr = new JSONArray();
                for (int subIndex = 0; subIndex < subSize; ++subIndex) {
                    final PageInfo page = this.pages.get(subIndex);
                    final JSONObject subObj = (page != null) ? page.toJson() : null;
                    if (subObj != null) {
                        arr.put(subObj);
                    }
                }
                root.put("5", arr);
            } else {
                // org.json removes a key put with null, so a null page list leaves key "5" absent
                // rather than present as JSON null.
                root.put("5", null);
            }

            return root;
        } catch (final JSONException e) {
            // A JSONException turns the whole item into null, which the compat loader passes on as
            // a null string.
            e.printStackTrace();
            return null;
        }
    }
}
