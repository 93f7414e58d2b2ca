/*
 * Couples a comic with the reading progress in it; JSON puts progress under "1" and the comic
 * under "2", the reverse of DownloadHistory's key order. Equality compares comic ids only.
 */
package com.tencent.wecomic;

import com.tencent.wecomic.model.ComicInfo;
import com.tencent.wecomic.model.ReadProgress;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReadHistory implements JsonConvertible, Serializable {
    private static final long serialVersionUID = -3233474723204421L;

    public ReadProgress progress;
    public ComicInfo comic;

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ReadHistory) {
            // Needs a non-null comic on both objects; progress is ignored, so two entries for one
            // comic at different pages are equal.
            return comic.id == ((ReadHistory) obj).comic.id;
        }
        return false;
    }

    @Override
    public final JSONObject toJson() {
        try {
            final JSONObject root = new JSONObject();

            // field 1, progress
            if (progress != null) {
                root.put("1", progress.toJson());
            } else {
                // A null member leaves its key out instead of writing JSON null.
                root.put("1", null);
            }

            // field 2, comic
            if (comic != null) {
                root.put("2", comic.toJson());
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
