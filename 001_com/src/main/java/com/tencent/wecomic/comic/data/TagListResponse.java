/*
 * Parses tag_list into ComicTagGroup objects, each with its ID, its name and the labels found
 * under label_list, keeping the server's order.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagListResponse extends ServerResponse {
    public ArrayList<ComicTagGroup> tags;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        JSONArray tagList = data.getJSONArray("tag_list");
        int tagCount = tagList.length();
        tags = new ArrayList<>(tagCount);
        for (int i = 0; i < tagCount; i++) {
            JSONObject tagObject = tagList.getJSONObject(i);
            ComicTagGroup group = new ComicTagGroup();
            group.tagId = tagObject.getLong("tag_id");
            group.name = tagObject.getString("name");
            // label_list is optional. When absent, the group keeps its pre-allocated empty labels
            // list, so labels is not null for a parsed group.
            final JSONArray labels = tagObject.optJSONArray("label_list");
            if (labels != null) {
                int labelCount = labels.length();
                for (int j = 0; j < labelCount; j++) {
                    // Every label must be an object with label_id and label_name, or the whole
                    // response fails.
                    JSONObject labelObject = labels.getJSONObject(j);
                    ComicTagGroup.TagLabel label = new ComicTagGroup.TagLabel();
                    label.labelId = labelObject.getLong("label_id");
                    label.labelName = labelObject.getString("label_name");
                    group.labels.add(label);
                }
            }
            tags.add(group);
        }
    }

    public static class ComicTagGroup {
        public long tagId;
        public String name;
        /**
         * Created here so parseData can add labels without creating the list.
         */
        public ArrayList<TagLabel> labels = new ArrayList<>();

        public static class TagLabel {
            public long labelId;
            public String labelName;
        }
    }
}
