/*
 * Stores tutorial progress (a stage starting at 1, a progress count and optional step timestamps)
 * as JSON in the app file tuto_cfg. writeFields and readFieldsVersioned map these fields to keys
 * 1, 2 and 3, so the two methods must stay in step.
 */
package com.tencent.wecomic;

import android.content.Context;

import app.config.IoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialConfig extends BaseJsonModel {

    public int stage = 1;

    public int progress;

    // Time stamps of tutorial steps.
    public long[] stepTimes;

    @Override
    public void writeFields(final JSONObject jo) throws JSONException {
        jo.put("1", stage);
        jo.put("2", progress);

        // Key 3 is written only for a non-null array, so a null stepTimes round-trips as an absent
        // key.
        if (stepTimes != null) {
            jo.put("3", new JSONArray(stepTimes));
        }
    }

    public void saveTutorialConfig(final Context ctx) {
        IoUtils.writeStringToFile(ctx.getFileStreamPath("tuto_cfg"), this.toJsonString());
    }

    @Override
    public void readFieldsVersioned(final JSONObject jo, final int ver) throws JSONException {
        // getInt throws JSONException when key 1 or 2 is missing. Key 3 is optional, and stepTimes
        // keeps its current value when it is absent.
        stage = jo.getInt("1");
        progress = jo.getInt("2");

        final JSONArray ja = jo.optJSONArray("3");
        if (ja != null) {
            int len = ja.length();
            stepTimes = new long[len];
            for (int i = 0; i < len; ++i) {
                stepTimes[i] = ja.getLong(i);
            }
        }
    }

    /**
     * Returns null when the file is missing or when reading or parsing throws.
     */
    public static TutorialConfig loadTutorialConfig(final Context ctx) {
        try {
            String content = IoUtils.readFileToString(ctx.getFileStreamPath("tuto_cfg"));
            if (content != null) {
                return BaseJsonModel.fromJson(content, TutorialConfig.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
