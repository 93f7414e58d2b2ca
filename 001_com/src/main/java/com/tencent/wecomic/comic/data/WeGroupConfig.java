/*
 * Holds a group id and a list of scenes, each with an id and a test mark. parseData fills them
 * from a server response, readFieldsVersioned fills them from a stored JSON form, and writeFields
 * writes them back out. The stored form uses key 2 for the group id and key 1 for the scene array,
 * while each SceneItem stores its own two fields under keys 1 and 2. findScene searches whichever
 * list was last loaded.
 */
package com.tencent.wecomic.comic.data;

import com.tencent.wecomic.BaseJsonModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeGroupConfig extends ServerResponse {
    public String groupId;
    public ArrayList<SceneItem> scenes;

    /**
     * Both keys are required; getString throws JSONException when either is absent.
     */
    static SceneItem parseScene(JSONObject object) throws JSONException {
        SceneItem result = new SceneItem();
        result.sceneId = object.getString("scene_id");
        result.testMark = object.getString("test_mark");
        return result;
    }

    /**
     * Linear search that returns the first scene whose id equals sceneId; it returns null when
     * scenes was never filled, when nothing matches, or when sceneId is null.
     */
    public SceneItem findScene(String sceneId) {
        if (scenes != null) {
            for (SceneItem scene : scenes) {
                if (scene.sceneId.equals(sceneId))
                    return scene;
            }
        }
        return null;
    }

    @Override
    protected void parseData(JSONObject jsonData) throws JSONException {
        groupId = jsonData.optString("we_group_id");
        parseScenes(jsonData.optJSONArray("scene_list"));
    }

    protected void parseScenes(JSONArray scenesArray) throws JSONException {
        // A missing scene_list leaves scenes as it was, so a fresh object keeps null rather than
        // an empty list.
        if (scenesArray == null)
            return;
        int length = scenesArray.length();
        scenes = new ArrayList<>(length);
        for (int i = 0; i < length; ++i) {
            JSONObject sceneObject = scenesArray.getJSONObject(i);
            scenes.add(parseScene(sceneObject));
        }
    }

    @Override
    public void writeFields(JSONObject dst) throws JSONException {
        dst.put("2", groupId);
        if (scenes != null) {
            int size = scenes.size();
            JSONArray scenesArray = new JSONArray();
            for (int i = 0; i < size; ++i) {
                SceneItem scene = scenes.get(i);
                // Null entries, and scenes whose JSON form comes back null, are dropped, so the
                // stored array can be shorter than scenes.
                JSONObject sceneObject = scene != null ? scene.toJsonObject() : null;
                if (sceneObject != null)
                    scenesArray.put(sceneObject);
            }
            dst.put("1", scenesArray);
        }
    }

    @Override
    public void readFieldsVersioned(JSONObject src, int version) throws JSONException {
        // The type checks make this read lenient: a missing or wrongly typed value leaves the
        // current field untouched instead of throwing.
        Object groupIdObject = src.opt("2");
        if (groupIdObject instanceof String)
            groupId = (String) groupIdObject;
        Object scenesObject = src.opt("1");
        if (scenesObject instanceof JSONArray) {
            JSONArray scenesArray = (JSONArray) scenesObject;
            int length = scenesArray.length();
            scenes = new ArrayList<>(length);
            for (int i = 0; i < length; ++i) {
                Object sceneObject = scenesArray.get(i);
                if (sceneObject instanceof JSONObject)
                    scenes.add(BaseJsonModel.fromJsonObject((JSONObject) sceneObject, SceneItem.class));
            }
        }
    }

    public static class SceneItem extends BaseJsonModel {
        public String sceneId;
        public String testMark;

        @Override
        public void writeFields(JSONObject dst) throws JSONException {
            dst.put("1", sceneId);
            dst.put("2", testMark);
        }

        @Override
        public void readFieldsVersioned(JSONObject src, int version) {
            sceneId = src.optString("1");
            testMark = src.optString("2");
        }
    }
}
