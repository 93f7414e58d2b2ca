/*
 * Contract for models that turn themselves into an org.json JSONObject.
 */
package com.tencent.wecomic;

import org.json.JSONObject;

public interface JsonConvertible {
    public JSONObject toJson();
}
