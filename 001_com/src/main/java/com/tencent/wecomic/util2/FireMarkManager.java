/*
 * Keeps one process-wide instance that merges a preset comic list with the user's selected
 * collection into one read-history response, and tracks which preset comics have had their fire
 * mark shown. The preset response and selected list are cached in memory. They are loaded lazily
 * by the getters, replaced by reloadPresets or the setters, and shared by every method here. Shown
 * marks live in a private preferences file under keys that hold the user or guest id and the comic
 * id. needShowFire and markFireShown look only at the cached preset, so they give false or do
 * nothing until it is loaded.
 */
package com.tencent.wecomic.util2;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.Logger;

import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ReadHistoryResponse;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.preset.CollectionPresetModel;

import java.util.ArrayList;
import java.util.List;

public class FireMarkManager {

    /**
     * Its comics, readHistories and updatedFlags lists are read by the same index, so they are
     * expected to have equal lengths.
     */
    private ReadHistoryResponse presetResp;
    /**
     * Null means not loaded yet. getCollectComicsResp treats a null list differently from an empty
     * one.
     */
    private List<ComicListResponse2.ComicInfo> presetItems;
    private SharedPreferences prefs;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile FireMarkManager instance;

    private FireMarkManager() {
        prefs = WeComicsApp.getInstance().getSharedPreferences("fire_mark_comics", Context.MODE_PRIVATE);
    }

    /**
     * Needs presetItems to be non-null, which getCollectComicsResp ensures. Example: preset ids
     * [1, 2, 3] with selected [2] append comics 1 and 3 with their history items and flags, and
     * count grows by 2.
     */
    private void appendNewComics(ReadHistoryResponse readRet) {
        if (presetResp == null || AppUtils.isListEmpty(presetResp.comics)) {
            return;
        }
        ReadHistoryResponse resp = presetResp;
        // Set only when a preset exists, so a response built from an empty preset keeps its
        // default errorCode.
        readRet.errorCode = 2;
        for (int i = 0; i < resp.comics.size(); ++i) {
            boolean find = false;
            for (ComicListResponse2.ComicInfo comicInfo : presetItems) {
                if (comicInfo.comicId == resp.comics.get(i).comicId) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                readRet.comics.add(resp.comics.get(i));
                readRet.readHistories.add(resp.readHistories.get(i));
                readRet.updatedFlags.add(resp.updatedFlags.get(i));
                readRet.count += 1;
            }
        }
    }

    /**
     * Each selected comic gets an empty history item and a false flag, which keeps the three lists
     * in step.
     */
    private void appendCollectComics(ReadHistoryResponse readRet) {
        if (AppUtils.isListEmpty(presetItems)) {
            return;
        }

        for (ComicListResponse2.ComicInfo comicInfo : presetItems) {
            readRet.comics.add(comicInfo);
            readRet.readHistories.add(new ReadHistoryResponse.ReadHistoryItem());
            readRet.updatedFlags.add(false);
            readRet.count += 1;
        }
    }

    /**
     * Example: user key 42 and comic 7 give fire_mark_comic_id42#7.
     */
    private String fireMarkKey(long comicId) {
        return "fire_mark_comic_id" + getUserKey() + "#" + comicId;
    }

    public static FireMarkManager getInstance() {
        if (instance == null) {
            synchronized (FireMarkManager.class) {
                if (instance == null) {
                    instance = new FireMarkManager();
                }
            }
        }
        return instance;
    }

    private ReadHistoryResponse newResponse() {
        ReadHistoryResponse readResp = new ReadHistoryResponse();
        readResp.comics            = new ArrayList<>();
        readResp.readHistories     = new ArrayList<>();
        readResp.updatedFlags      = new ArrayList<>();
        return readResp;
    }

    /**
     * Like disableCollect, this only starts an asynchronous load in CollectionPresetModel and
     * leaves the cached fields here unchanged.
     */
    public void setCollectEnabled(boolean enabled){
        CollectionPresetModel.loadPresetAsync(enabled);
    }

    public void disableCollect(){
        CollectionPresetModel.loadPresetAsync(false);
    }

    /**
     * Unlike the lazy getters, this replaces both caches even when they are already set.
     */
    public void reloadPresets() {
        presetResp = CollectionPresetModel.loadFromLocal();
        presetItems = CollectionPresetModel.loadSelectedComics(true);
    }

    public ReadHistoryResponse getCollectComicsResp() {
        Logger.debug("PresetComicsManager","getCollectComicsResp");

        // Fills both caches first. The result lists the preset comics that are not selected,
        // followed by every selected comic.
        presetResp = getPresetResp();
        presetItems = getCollectList();

        if (presetItems == null) {
            return presetResp;
        }
        ReadHistoryResponse readRet = newResponse();
        appendNewComics(readRet);
        appendCollectComics(readRet);
        return readRet;
    }

    public List<ComicListResponse2.ComicInfo> getCollectList(){
        if(presetItems==null){
            presetItems = CollectionPresetModel.loadSelectedComics(true);
        }
        return presetItems;
    }

    /**
     * 标记漫画 显示火焰已经显示
     */
    public void markFireShown(long comicId) {
        // The mark is written on each call, but the event is sent only when no mark was stored
        // before. Repeat calls for one comic therefore send it once per user key.
        if (presetResp != null && !AppUtils.isListEmpty(presetResp.comics)) {
            boolean find = false;
            for (ComicListResponse2.ComicInfo comicInfo : presetResp.comics) {
                if (comicInfo.comicId == comicId) {
                    find = true;
                    break;
                }
            }
            if (find) {
                String markKey = fireMarkKey(comicId);
                boolean flg = prefs.getBoolean(markKey, false);
                prefs.edit()
                        .putBoolean(markKey, true)
                        .commit();
                if (!flg) {
                    WeComicsApp.getInstance().getNetClient().sendEvent(
                            2, comicId, true);
                }
            }
        }
    }

    /**
     * True only when comicId is in comics and no mark is stored for the current user key.
     */
    private boolean needShowFireFlag(List<ComicListResponse2.ComicInfo> comics, long comicId) {
        if (AppUtils.isListEmpty(comics)) {
            return false;
        }
        for (ComicListResponse2.ComicInfo comicInfo : comics) {
            if (comicInfo.comicId == comicId) {
                String markKey = fireMarkKey(comicId);
                boolean flag = !prefs.getBoolean(markKey, false);
                Logger.debug("PresetComicsManager","isNeedShowFireFlg ret " + flag + " comicId = " + comicId);
                return flag;
            }
        }
        return false;
    }

    public boolean needShowFire(long comicId) {
        if (presetResp != null) {
            boolean flag = needShowFireFlag(presetResp.comics, comicId);
            return flag;
        }

        return false;
    }

    /**
     * Loads only while the cache is null, so a loaded empty response is kept.
     */
    public ReadHistoryResponse getPresetResp(){
        if(presetResp==null){
            presetResp = CollectionPresetModel.loadPreset();
        }
        return presetResp;
    }

    public void setPresetResp(ReadHistoryResponse presetResp){
        this.presetResp = presetResp;
    }

    public void setCollectList(List<ComicListResponse2.ComicInfo> items){
        this.presetItems = items;
    }

    /**
     * Signed-in users are keyed by user id and others by guest id, so marks are kept apart per
     * key.
     */
    public String getUserKey() {
        UserProfile user = WeComicsApp.getInstance().getCurrentUser();
        if (user != null) {
            return String.valueOf(user.userId);
        } else {
            return WeComicsApp.getInstance().getGuestId();
        }
    }

    public void saveComics(List<Comic> selectedComics){
        CollectionPresetModel.saveSelectedComics(selectedComics);
    }

    /**
     * 该comic是否在预设集合中 无论是否点击 不区分是否显示过Fire
     */
    public boolean containsComic(long comicId){
        // Reads only the cached preset, so this gives false until the preset has been loaded.
        if (presetResp != null && !AppUtils.isListEmpty(presetResp.comics)) {
            for (ComicListResponse2.ComicInfo comicInfo : presetResp.comics) {
                if (comicInfo.comicId == comicId) {
                    return true;
                }
            }
        }
        return false;
    }
}
