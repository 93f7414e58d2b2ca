/*
 * Converts a list of popup items to and from JSON through the BaseJsonModel hooks, storing them as
 * an array under key "1".
 */
package com.tencent.wecomic;

import com.tencent.wecomic.comic.data.PopupListConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivilegeListData extends BaseJsonModel {

    /**
     * Null leaves the key out on write; an empty list writes an empty array.
     */
    public ArrayList<PopupListConfig.PopupItem> items;

    /**
     * Writes items under key "1"; null items and items without a JSON form are skipped.
     */
    @Override
    public void writeFields(JSONObject jo) throws JSONException {
        if (items != null) {
            final int itemCount = items.size();
            JSONArray itemArray = new JSONArray();
            PopupListConfig.PopupItem item = null;
            JSONObject itemObject = null;

            for (int i = 0; i < itemCount; i++) {
                item = items.get(i);
                itemObject = item == null ? null : item.toJsonObject();

                if (itemObject != null) {
                    itemArray.put(itemObject);
                }
            }

            // Because skipped items are left out, the array can be shorter than items, and
            // positions may not match after a round trip.
            jo.put("1", itemArray);
        }
    }

    /**
     * The version is ignored. When key "1" is absent, items is left unchanged; otherwise it is
     * replaced by a new list, and array entries that are not JSON objects are skipped.
     */
    @Override
    public void readFieldsVersioned(JSONObject jo, int version) throws JSONException {
        JSONArray itemArray = jo.optJSONArray("1");
        if (itemArray != null) {
            int length = itemArray.length();
            items = new ArrayList<>();

            PopupListConfig.PopupItem item = null;
            JSONObject itemObject = null;

            for (int i = 0; i < length; i++) {
                itemObject = itemArray.optJSONObject(i);
                if (itemObject != null) {
                    item = BaseJsonModel.fromJsonObject(itemObject, PopupListConfig.PopupItem.class);
                    items.add(item);
                }
            }
        }
    }
}
