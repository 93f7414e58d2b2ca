/*
 * Keeps a per-locale preset collection and the user's selected comics in app-private files, and
 * keeps a list of removed comic ids in preferences. loadFromServer fetches the preset, stores the
 * raw JSON and hands the filtered result to FireMarkManager. loadFromLocal and loadSelectedComics
 * read the files back, and removeDeleted strips every id recorded by addDeleted from each list it
 * is given. loadPresetAsync chains a server refresh, a FireMarkManager update and, for a signed-in
 * user, uploadPreset, which posts both id lists to the collection sync endpoint. Every file and
 * key name carries the locale tag, so each locale keeps separate data.
 */
package com.tencent.wecomic.preset;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ComicListResponse2.ComicInfo;
import com.tencent.wecomic.comic.data.ReadHistoryResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FireMarkManager;

import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import app.config.IoUtils;
import app.config.Logger;
import app.config.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class CollectionPresetModel {
    private static final String LOG_TAG = "CollectionPresetModel";
    private static final String FILE_PRESET_PLACE_PREFIX = "file_preset_place";
    private static final String SELECTED_COMICS_FILE_PREFIX = "selected_comics_path";

    /**
     * Runs on the shared executor. The server fetch comes first so that uploadPreset, which reads
     * the preset file, sees the freshly written copy when the fetch succeeds. If the fetch fails,
     * the older file, if any, is uploaded instead.
     */
    public static void loadPresetAsync(final boolean uploadNow) {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(LOG_TAG, "loadPresetDataAsync");
                loadFromServer();
                FireMarkManager.getInstance().setCollectList(loadSelectedComics(true));
                if (uploadNow && WeComicsApp.getInstance().getCurrentUser() != null) {
                    uploadPreset();
                }
            }
        });
    }

    /**
     * Preference key for removed ids. With the locale tag appended, removals made in one locale do
     * not filter another locale's lists.
     */
    private static String getDeleteKey() {
        return "preset_delete_key_" + WeComicsApp.getInstance().getLocaleTag();
    }

    /**
     * Returns null both when nothing was stored and when the stored text is not valid JSON, so
     * callers treat a broken record the same as no removals.
     */
    private static JSONArray loadDeleteRecord() {
        String content = Prefs.getString(getDeleteKey(), "");
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        JSONArray array = null;
        try {
            array = JSON.parseArray(content);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return array;
    }

    /**
     * Synchronous, so without a cached file this performs a network request on the calling thread.
     * checkPresetExists only asks whether the file parses, so a cached response is used even when
     * its errorCode is not 2.
     */
    public static ReadHistoryResponse loadPreset() {
        Logger.debug(LOG_TAG, "loadPresetDataSync");
        return checkPresetExists() ? loadFromLocal() : loadFromServer();
    }

    public static String getPresetFileName() {
        return FILE_PRESET_PLACE_PREFIX + WeComicsApp.getInstance().getLocaleTag();
    }

    public static String getSelectedFileName() {
        return SELECTED_COMICS_FILE_PREFIX + WeComicsApp.getInstance().getLocaleTag();
    }

    private static long[] loadSelectedComicIds() {
        return toIdArray(loadSelectedComics(true));
    }

    public static ReadHistoryResponse loadFromLocal() {
        Logger.debug(LOG_TAG, "loadFromLocal");
        ReadHistoryResponse data = null;
        try {
            String data2 = IoUtils.readFileToString(WeComicsApp.getInstance().getFileStreamPath(getPresetFileName()));
            if (!TextUtils.isEmpty(data2)) {
                data = ServerResponse.fromJson2(data2, ReadHistoryResponse.class);
            }
            // Deleted ids are filtered only when errorCode is 2. A response that parsed with
            // another code is still returned, unfiltered, by the final return. Null comes back for
            // a missing or empty file or for any read or parse failure.
            if (data != null && data.errorCode == 2) {
                removeDeleted(data.comics);
                return data;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    public static ReadHistoryResponse loadFromServer() {
        Logger.debug(LOG_TAG, "loadPresetData ");
        RequestBuilder b2 = new RequestBuilder();
        b2.setUrl("api/v1.4.0/Comic/collection/preset");
        b2.setHeaders(CommonHeaders.getInstance());
        HashMap<String, String> params = new HashMap<>();
        // The gender filter comes from the "sex_select" preference and defaults to 0 when it was
        // never set.
        params.put("gender", "" + SharedPrefs.getInt("sex_select", 0));
        b2.setParams(params);
        Object object = new ResponseParser(b2.build().execute2()).parse();
        // Only a String result from the parser is handled; any other result ends in null and
        // leaves the cache file untouched.
        if (object instanceof String) {
            String jsonStr = (String) object;
            ReadHistoryResponse response = ServerResponse.fromJson2(jsonStr, ReadHistoryResponse.class);
            Logger.debug(LOG_TAG, "loadPresetData " + jsonStr);
            if (response != null && response.errorCode == 2) {
                removeDeleted(response.comics);
                FireMarkManager.getInstance().setPresetResp(response);
                // The unfiltered server JSON is what gets written, so every later local load
                // applies the removal record again, including removals added after this fetch.
                IoUtils.writeStringToFile(WeComicsApp.getInstance().getFileStreamPath(getPresetFileName()), jsonStr);
                Logger.debug(LOG_TAG, "loadPresetData success " + object);
                return response;
            }
            Logger.debug(LOG_TAG, "loadPresetData error data is null");
        }
        return null;
    }

    public static void uploadPreset() {
        RequestBuilder b2 = new RequestBuilder();
        b2.setUrl("api/v1.8.0/comic/collection/sync");
        b2.setMethod("POST");
        b2.setHeaders(CommonHeaders.getInstance());
        HashMap<String, String> params = new HashMap<>();
        ComicListResponse2 current = loadFromLocal();
        // toIdArray returns null for a missing or empty list, so either parameter can be put into
        // the map as null.
        long[] preset_comic_ids = null;
        if (current != null) {
            preset_comic_ids = toIdArray(current.comics);
        }
        // Selected ids come with removed comics already filtered out, matching the preset ids,
        // which loadFromLocal filters when errorCode is 2.
        long[] comic_ids = loadSelectedComicIds();
        params.put("preset_comic_ids", preset_comic_ids == null ? null : AppUtils.toJsonArray(preset_comic_ids));
        params.put("comic_ids", comic_ids != null ? AppUtils.toJsonArray(comic_ids) : null);
        b2.setParams(params);
        // The response is only logged; nothing is stored or retried, and the caller gets no
        // success signal.
        Object result = new ResponseParser(b2.build().execute2()).parse();
        if (result instanceof String) {
            Logger.debug(LOG_TAG, "uploadingPreset result " + ((String) result));
        } else {
            Logger.warn(LOG_TAG, "uploadingPreset result obj uninstanceof string");
        }
    }

    /**
     * Removes entries in place through the iterator, so the list must be mutable. A null or empty
     * list, or a missing removal record, leaves the list unchanged. The record is read once per
     * call, and each entry is checked against it with a linear scan.
     */
    private static void removeDeleted(List<ComicInfo> list) {
        if (!AppUtils.isListEmpty(list)) {
            JSONArray deleteIds = loadDeleteRecord();
            if (deleteIds != null) {
                Iterator<ComicInfo> itor = list.iterator();
                while (itor.hasNext()) {
                    ComicInfo info = itor.next();
                    if (isDeleted(info.comicId, deleteIds)) {
                        Logger.debug(LOG_TAG, "filterDeleteData id = " + info.comicId);
                        itor.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns null for a missing or empty file or for any read or parse error. With withoutRemoved
     * false, the list comes back exactly as saved, including comics later passed to addDeleted.
     */
    public static List<ComicInfo> loadSelectedComics(boolean withoutRemoved) {
        String data = null;
        try {
            data = IoUtils.readFileToString(WeComicsApp.getInstance().getFileStreamPath(getSelectedFileName()));
            if (!TextUtils.isEmpty(data)) {
                List<ComicInfo> list = JSON.parseArray(data, ComicInfo.class);
                if (withoutRemoved) {
                    removeDeleted(list);
                }
                return list;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * A null or empty list does nothing and leaves the previous selection file in place. The list
     * is iterated later on the executor thread, so changes the caller makes after this call may be
     * included. FireMarkManager gets the new selection before the file write starts.
     */
    public static void saveSelectedComics(final List<Comic> comics) {
        if (!AppUtils.isListEmpty(comics)) {
            ThreadPools.executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(CollectionPresetModel.LOG_TAG, "saveUserSelectedComics");
                    List<ComicInfo> selectedComics = new ArrayList<>();
                    for (Comic item : comics) {
                        selectedComics.add(ComicInfo.fromComic(item));
                    }
                    FireMarkManager.getInstance().setCollectList(selectedComics);
                    IoUtils.writeStringToFile(WeComicsApp.getInstance().getFileStreamPath(CollectionPresetModel.getSelectedFileName()), JSON.toJSONString(selectedComics));
                }
            });
        }
    }

    /**
     * Returns null rather than an empty array for a null or empty list; otherwise ids keep list
     * order, e.g. comics 12 then 7 give [12, 7].
     */
    private static long[] toIdArray(List<ComicInfo> list) {
        if (AppUtils.isListEmpty(list)) {
            return null;
        }
        long[] ids = new long[list.size()];
        for (int i2 = 0; i2 < ids.length; i2++) {
            ids[i2] = list.get(i2).comicId;
        }
        return ids;
    }

    private static boolean isDeleted(long id, JSONArray deleteIds) {
        if (deleteIds == null) {
            return false;
        }
        Iterator<Object> it = deleteIds.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // The parsed array can hold Integer or Long elements, so both are compared: a stored
            // 42 parsed as Integer still matches id 42, while elements of any other type never
            // match.
            if ((obj instanceof Integer) && id == ((long) ((Integer) obj).intValue())) {
                Logger.debug(LOG_TAG, "isDeleteData find it");
                return true;
            } else if ((obj instanceof Long) && id == ((Long) obj).longValue()) {
                Logger.debug(LOG_TAG, "isDeleteData find it");
                return true;
            }
        }
        return false;
    }

    // Remembers removed preset comics so they are filtered out of later loads
    public static void addDeleted(ArrayList<Long> deleteIds) {
        JSONArray deleteIdArray;
        // A null or empty list returns without touching preferences.
        if (deleteIds != null && !deleteIds.isEmpty()) {
            String key = getDeleteKey();
            String cache = Prefs.getString(key, "");
            if (TextUtils.isEmpty(cache)) {
                deleteIdArray = new JSONArray();
            } else {
                // Stored text that fails to parse is replaced by a fresh array, so the earlier
                // removals are dropped when the record is written below.
                try {
                    deleteIdArray = JSON.parseArray(cache);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    deleteIdArray = new JSONArray();
                }
            }
            // Each id is appended only if no stored element converts to an equal Long, which keeps
            // the record free of duplicates: stored [5] plus input [5, 7, 7] is saved as [5, 7].
            for (Long id : deleteIds) {
                boolean containsId = false;
                int i2 = 0;
                while (true) {
                    if (i2 >= deleteIdArray.size()) {
                        break;
                    } else if (Objects.equals(id, deleteIdArray.getObject(i2, Long.class))) {
                        containsId = true;
                        break;
                    } else {
                        i2++;
                    }
                }
                if (!containsId) {
                    deleteIdArray.add(id);
                }
            }
            // Saved as one JSON array string under the same locale key that loadDeleteRecord
            // reads.
            Prefs.putString(key, deleteIdArray.toString());
        }
    }

    /**
     * Wraps a single id so it goes through the same merge and duplicate check as a batch.
     */
    public static void addDeleted(long deleteId) {
        ArrayList<Long> list = new ArrayList<>();
        list.add(Long.valueOf(deleteId));
        addDeleted(list);
    }

    /**
     * True whenever the cached file parses to a response, whatever its errorCode or comic list. A
     * missing, empty or unreadable file gives false.
     */
    private static boolean checkPresetExists() {
        ReadHistoryResponse data = null;
        try {
            String data2 = IoUtils.readFileToString(WeComicsApp.getInstance().getFileStreamPath(getPresetFileName()));
            if (!TextUtils.isEmpty(data2)) {
                data = ServerResponse.fromJson2(data2, ReadHistoryResponse.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.debug(LOG_TAG, "checkPresetDataExist " + (data != null));
        return data != null;
    }
}
