/*
 * Carries a comic's catalog fields and turns them into a JSON object whose keys "1" to "18" follow
 * field declaration order. Lists become nested arrays: categories of strings, tags of ComicTag
 * objects and genre ids of integers. DownloadHistory and ReadHistory embed this object as their
 * comic member.
 */
package com.tencent.wecomic.model;

import com.tencent.wecomic.JsonConvertible;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ComicInfo implements JsonConvertible, Serializable {
    private static final long serialVersionUID = 21282812102445L;
    public long id;
    public String title;
    public String author;
    public String cover;
    public ArrayList<String> categories;
    public String summary;
    public int totalChapters;
    public int finished;
    public int readCount;
    public int status;
    public int rating;
    public long lastUpdateTime;
    public String lastChapterTitle;
    public ArrayList<ComicTag> tags;
    public ArrayList<Integer> genreIds;
    public String coverUrl;
    public String shareUrl;
    public int viewCount;

    @Override
    public final JSONObject toJson() {
        try {
            // Keys are decimal strings, so field 10 is read back as "10", not as a number.
            final JSONObject root = new JSONObject();

            // field 1, id
            root.put("1", id);

            // field 2, title
            root.put("2", title);

            // field 3, author
            root.put("3", author);

            // field 4, cover
            root.put("4", cover);

            // field 5, categories
            if (this.categories != null) {
                final int subSize = this.categories.size();
                final JSONArray arr = new JSONArray();
                for (int subIndex = 0; subIndex < subSize; ++subIndex) {
                    final String categoryName = this.categories.get(subIndex);
                    // Null category names are skipped, so ["a", null, "b"] becomes ["a","b"].
                    if (categoryName != null) {
                        arr.put(categoryName);
                    }
                }
                root.put("5", arr);
            } else {
                // With categories null, org.json removes the key, which differs from an empty list
                // giving [].
                root.put("5", null);
            }

            // field 6, summary
            root.put("6", summary);

            // field 7, total chapters
            root.put("7", totalChapters);

            // field 8, finished
            root.put("8", finished);

            // field 9, read count
            root.put("9", readCount);

            // field 10, status
            root.put("10", status);

            // field 11, rating
            root.put("11", rating);

            // field 12, last update time
            root.put("12", lastUpdateTime);

            // field 13, last chapter title
            root.put("13", lastChapterTitle);

            // field 14, tags
            if (this.tags != null) {
                final int subSize = this.tags.size();
                final JSONArray arr = new JSONArray();
                for (int subIndex = 0; subIndex < subSize; ++subIndex) {
                    final ComicTag tag = this.tags.get(subIndex);
                    // Each tag becomes its own {"1": id, "2": name} object; null tags and tags
                    // whose toJson fails are left out.
                    final JSONObject subObj = (tag != null) ? tag.toJson() : null;
                    if (subObj != null) {
                        arr.put(subObj);
                    }
                }
                root.put("14", arr);
            } else {
                root.put("14", null);
            }

            // field 15, genre ids
            if (this.genreIds != null) {
                final int subSize = this.genreIds.size();
                final JSONArray arr = new JSONArray();
                for (int subIndex = 0; subIndex < subSize; ++subIndex) {
                    final Integer genreId = this.genreIds.get(subIndex);
                    // Null Integer entries are dropped and the rest go in as plain JSON numbers,
                    // so [3, null, 7] becomes [3,7].
                    if (genreId != null) {
                        arr.put(genreId);
                    }
                }
                root.put("15", arr);
            } else {
                root.put("15", null);
            }

            // coverUrl is written under key "16", apart from cover under "4"; each null string
            // removes its key.
            root.put("16", coverUrl);
            root.put("17", shareUrl);
            root.put("18", viewCount);

            return root;
        } catch (final JSONException e) {
            // Any JSONException discards all fields and returns null, so the enclosing history
            // entry leaves its comic key absent.
            e.printStackTrace();
            return null;
        }
    }
}
