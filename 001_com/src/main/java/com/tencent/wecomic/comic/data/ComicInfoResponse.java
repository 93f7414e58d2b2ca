/*
 * Parses the whole data object as one comic, handing every field to ComicListResponse2.parseComic.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ComicInfoResponse extends ServerResponse {
    public ComicListResponse2.ComicInfo comicInfo;

    protected void parseData(JSONObject obj) throws JSONException {
        comicInfo = ComicListResponse2.parseComic(obj);
    }
}
