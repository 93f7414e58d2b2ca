/*
 * Holds a chapter's timestamp and index, orders refs by index, matches them by timestamp, and
 * writes both to JSON under the string keys "1" and "2".
 */
package com.tencent.wecomic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChapterRef implements JsonConvertible, Serializable, Comparable {
    private static final long serialVersionUID = -4796458729487L;

    public long timestamp;
    public int index;

    @Override
    public final int compareTo(Object chapterRef) {
        // The cast is unchecked, so comparing with anything that is not a ChapterRef throws
        // ClassCastException.
        return compareIndex((ChapterRef) chapterRef);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ChapterRef) {
            return timestamp == ((ChapterRef) obj).timestamp;
        }
        return false;
    }

    // helper
    private int compareIndex(ChapterRef ref) {
        if (this.index < ref.index) {
            return -1;
        } else if (this.index == ref.index) {
            return 0;
        }
        return 1;
    }

    @Override
    public final JSONObject toJson() {
        try {
            final JSONObject root = new JSONObject();
            root.put("1", timestamp);
            root.put("2", index);
            return root;
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
