/*
 * Tracks the comics the user has downloaded for the current locale and stores per-chapter and
 * per-comic metadata under an external "_downloaded_chapters" directory. The constructor prepares
 * that directory and registers a watcher for event 104 on the net client. The watcher calls
 * reloadDownloads, which picks the locale's history files, prefers the v2 JSON file and otherwise
 * reads the old file through CompatBridge. addDownload, removeDownload and updateDownload change
 * only the in-memory list, and persistDownloads2 must be called to write it to the v2 file.
 * Chapter metadata sits at comicId/chapterId/_chapter_images_v2.dat next to the images, and
 * queryChapterItem2 moves older chapter files to that form when it first reads them. The nested
 * model classes serialize through BaseJsonModel with numeric string keys.
 */
package com.tencent.wecomic;

import android.content.Context;
import android.util.Log;

import app.config.AppConfigs;
import app.config.IoUtils;
import app.config.Logger;

import com.tencent.wecomic.comic.data.ComicListResponse2.ComicInfo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHistoryManager {

    /**
     * 下载章节
     */
    public static class ChapterId extends BaseJsonModel implements Serializable, Comparable<ChapterId> {
        /**
         * Download record of one chapter. equals looks only at chapterId while compareTo looks
         * only at chapterIndex, so two ids with the same index but different chapterId compare as
         * 0 yet are not equal.
         */
        private static final long serialVersionUID = -4796458729487L;

        public long chapterId;
        public int chapterIndex;

        /**
         * Serialized under keys "1" and "2", the numeric key scheme every model in this file uses.
         */
        @Override
        public void writeFields(JSONObject o) throws JSONException {
            o.put("1", chapterId);
            o.put("2", chapterIndex);
        }

        @Override
        public void readFieldsVersioned(JSONObject o, int v) throws JSONException {
            // Both keys are required; getLong and getInt throw JSONException when either is absent
            // or cannot be read as a number.
            chapterId = o.getLong("1");
            chapterIndex = o.getInt("2");
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ChapterId && this.chapterId == ((ChapterId) other).chapterId;
        }

        @Override
        public int compareTo(ChapterId another) {
            if (chapterIndex < another.chapterIndex) {
                return -1;
            } else if (chapterIndex == another.chapterIndex) {
                return 0;
            } else {
                return 1;
            }
        }

    }

    /**
     * 下载条目
     */
    public static class DownloadItem extends BaseJsonModel implements Serializable {
        /**
         * One downloaded comic and the ids of its downloaded chapters. Equality is by comic id,
         * which updateDownload's indexOf relies on.
         */
        private static final long serialVersionUID = 2430373203485513013L;

        public ComicInfo comic;
        public ArrayList<ChapterId> chapters;

        @Override
        public void writeFields(JSONObject o) throws JSONException {
            if (comic != null) {
                o.put("1", comic.toJsonObject());
            } else {
                // org.json drops a key whose value is null, so a missing comic leaves key "1"
                // absent instead of holding JSON null.
                o.put("1", null);
            }
            if (chapters != null) {
                int chapterCount = chapters.size();
                JSONArray array = new JSONArray();
                for (int i = 0; i < chapterCount; ++i) {
                    ChapterId chapterId = chapters.get(i);
                    // Null chapter entries are skipped, so the written array can be shorter than
                    // the list.
                    JSONObject chapterIdJson = chapterId != null ? chapterId.toJsonObject() : null;
                    if (chapterIdJson != null) {
                        array.put(chapterIdJson);
                    }
                }
                o.put("2", array);
            } else {
                o.put("2", null);
            }
        }

        @Override
        public void readFieldsVersioned(JSONObject o, int v) throws JSONException {
            // Both keys are required here: getJSONObject and getJSONArray throw JSONException when
            // a key is absent or holds another type.
            comic = BaseJsonModel.fromJsonObject(o.getJSONObject("1"), ComicInfo.class);
            JSONArray chapterArray = o.getJSONArray("2");
            int chapterCount = chapterArray.length();
            // A fresh list replaces any earlier one, even for an empty array.
            chapters = new ArrayList<>();
            for (int i = 0; i < chapterCount; ++i) {
                JSONObject chapterJson = chapterArray.getJSONObject(i);
                ChapterId ci = BaseJsonModel.fromJsonObject(chapterJson, ChapterId.class);
                chapters.add(ci);
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof DownloadItem && comic.comicId == ((DownloadItem)other).comic.comicId;
        }

    }

    /**
     * 章节图片
     */
    public static class ChapterImage extends BaseJsonModel implements Serializable {
        /**
         * Image entry of a chapter; imageUrl is read as optional while width and height are
         * required.
         */
        private static final long serialVersionUID = -50956384528394649L;

        public String imageUrl;
        public int width;
        public int height;

        @Override
        public void writeFields(JSONObject o) throws JSONException {
            o.put("1", imageUrl);
            o.put("2", width);
            o.put("3", height);
        }

        @Override
        public void readFieldsVersioned(JSONObject o, int v) throws JSONException {
            imageUrl = o.optString("1");
            width = o.getInt("2");
            height = o.getInt("3");
        }

    }

    /**
     * 章节元数据
     */
    public static class ChapterItem extends BaseJsonModel implements Comparable<ChapterItem> {

        /**
         * Metadata of one downloaded chapter, written to disk per chapter by saveChapterItem;
         * compareTo orders items by ascending order.
         */
        public long comicId;
        public long chapterId;
        public int order;
        public long updateTime;
        public ArrayList<ChapterImage> images;
        public boolean complete;
        public String title;
        public String updateInfo;

        @Override
        public void writeFields(JSONObject o) throws JSONException {
            o.put("1", comicId);
            o.put("2", chapterId);
            o.put("3", order);
            o.put("4", updateTime);
            if (images != null) {
                int count = images.size();
                JSONArray array = new JSONArray();
                for (int i = 0; i < count; ++i) {
                    ChapterImage image = images.get(i);
                    JSONObject imageJson = image != null ? image.toJsonObject() : null;
                    if (imageJson != null) {
                        array.put(imageJson);
                    }
                }
                o.put("5", array);
            } else {
                o.put("5", null);
            }
            // Stored as 1 or 0 and read back with optInt, so a missing key reads as false.
            o.put("6", complete ? 1 : 0);
            o.put("7", title);
            o.put("8", updateInfo);
        }

        @Override
        public void readFieldsVersioned(JSONObject o, int v) throws JSONException {
            comicId = o.getLong("1");
            chapterId = o.getLong("2");
            order = o.getInt("3");
            updateTime = o.getLong("4");
            // Key "5" is optional: when it is absent or not an array, images is left as it was,
            // and entries that are not objects are skipped.
            Object imagesObj = o.opt("5");
            if (imagesObj instanceof JSONArray) {
                JSONArray array = (JSONArray) imagesObj;
                int count = array.length();
                images = new ArrayList<>();
                for (int i = 0; i < count; ++i) {
                    Object iObj = array.get(i);
                    if (iObj instanceof JSONObject) {
                        images.add(BaseJsonModel.fromJsonObject((JSONObject) iObj, ChapterImage.class));
                    }
                }
            }
            complete = o.optInt("6") == 1;
            // Title and update info are read only when version v is at least 5; for older data
            // they keep their previous values.
            if (v >= 5) {
                title = o.optString("7");
                updateInfo = o.optString("8");
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ChapterId && this.chapterId == ((ChapterId) other).chapterId;
        }

        @Override
        public int compareTo(ChapterItem another) {
            if (order < another.order) {
                return -1;
            } else if (order == another.order) {
                return 0;
            } else {
                return 1;
            }
        }

    }

    /**
     * 漫画元数据
     */
    public static class ComicSummary extends BaseJsonModel {

        /**
         * Per-comic summary holding only the chapter count, stored at comicId/_cm_summary.dat by
         * saveComicSummary.
         */
        public int chapterCount;

        @Override
        public void writeFields(JSONObject o) throws JSONException {
            o.put("1", chapterCount);
        }

        @Override
        public void readFieldsVersioned(JSONObject o, int v) throws JSONException {
            chapterCount = o.getInt("1");
        }

    }

    private Context context;

    /**
     * Null when external storage was unavailable; every chapter and summary method checks it and
     * then gives up or returns null.
     */
    private File chaptersDir; // 漫画下载数据目录
    /**
     * Assigned only by reloadDownloads, which picks the file for the current locale;
     * persistDownloads2 writes to it.
     */
    private File v2File; // 下载列表文件
    /**
     * Null until reloadDownloads loads a file or addDownload creates it; getDownloads hands out
     * copies of it.
     */
    private LinkedList<DownloadItem> downloadList; // 下载列表
    /**
     * Any event delivered to this watcher reloads the list from disk, discarding in-memory changes
     * not yet persisted.
     */
    private EventManager.Watcher loginListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int type, Object... args) {
            reloadDownloads();
        }
    };

    /**
     * Package-private. The list itself is not loaded here; it is loaded only when event 104 fires
     * or reloadDownloads is called explicitly.
     */
    DownloadHistoryManager(Context ctx) {
        context = ctx;
        // 获取数据目录
        ensureChaptersDir();
        WeComicsApp.getInstance().getNetClient().register(104, loginListener);
    }

    /**
     * Inserts new items at the front of the list.
     */
    public int addDownload(DownloadItem item) {
        return addDownload(item, true);
    }

    /**
     * Returns 3 for an item without a comic or chapters (list untouched), and 2 when an item with
     * the same comic id already exists and is updated in place. Returns 1 when the item is
     * inserted, at the front if toCacheNow is true, otherwise at the end.
     */
    public int addDownload(DownloadItem item, boolean toCacheNow) {
        // 检查条目
        if (item.comic == null || item.chapters == null || item.chapters.size() == 0) {
            Logger.warn("DownloadHistoryManager", "addToDownloads(), invalid comics download item");
            return 3;
        }
        // 避免下载空指针
        if (downloadList == null) {
            downloadList = new LinkedList<>();
        }
        // 检查是否是重复条目
        int czCount = downloadList.size();
        // Linear scan by comic id; only the first match is updated, and it keeps its position in
        // the list.
        for (int i = 0; i < czCount; ++i) {
            DownloadItem di = downloadList.get(i);
            if (di.comic.comicId == item.comic.comicId) { // 重复漫画
                // 覆盖数据项
                di.comic = item.comic;
                // 合并章节列表
                mergeInto(di.chapters, item.chapters);
                // mergeInto adds old chapters missing from the new list into item.chapters and
                // sorts that list by chapterIndex, so the stored entry ends up sharing the
                // caller's list. Example: existing ids 10 and 11 with indexes 1 and 2, plus new id
                // 12 with index 3, gives [10, 11, 12].
                di.chapters = item.chapters;
                // 打印日志
                Logger.info("DownloadHistoryManager", "Update historical download item at pos " + i);
                return 2;
            }
        }
        // 加到下载列表最前面
        if (toCacheNow) {
            downloadList.addFirst(item);
        } else {
            downloadList.addLast(item);
        }
        return 1;
    }

    /**
     * Writes the whole list as a JSON array to v2File, which reloadDownloads must already have
     * set; null items are skipped, and nothing is written when the list is null.
     */
    public void persistDownloads2() {
        if (downloadList == null) {
            Logger.warn("DownloadHistoryManager", "persistDownloads(), null download list");
            return;
        }

        int count = downloadList.size();
        JSONArray array = new JSONArray();
        for (int i = 0; i < count; ++i) {
            try {
                DownloadItem di = downloadList.get(i);
                JSONObject obj = di != null ? di.toJsonObject() : null;
                if (obj != null) {
                    array.put(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Stops at the first item that fails to serialize; the items collected before it
                // are still written, and the rest are dropped from the file.
                break;
            }
        }
        // 持久化文件
        if (IoUtils.writeStringToFile(v2File, array.toString())) {
            Logger.info("DownloadHistoryManager", "persistDownloads(), " + array.length() + " items persisted");
        } else {
            Logger.warn("DownloadHistoryManager", "persistDownloads(), " + array.length() + " items has failed to be persisted");
        }
    }

    public ArrayList<DownloadItem> getDownloads() {
        // Returns a new list so callers cannot reorder the stored one, though the items themselves
        // are shared.
        return (downloadList == null)? new ArrayList<DownloadItem>() : new ArrayList<>(downloadList);
    }

    public DownloadItem getDownload(long comicId) {
        if (downloadList != null) {
            for (DownloadItem item : downloadList) {
                if (item.comic.comicId == comicId) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Removes and returns the first item with that comic id; the file changes only on a later
     * persistDownloads2.
     */
    public DownloadItem removeDownload(long comicId) {
        if (downloadList != null) {
            for (Iterator<DownloadItem> iterator = downloadList.iterator(); iterator.hasNext(); ) {
                DownloadItem item = iterator.next();
                if (item.comic.comicId == comicId) {
                    iterator.remove();
                    return item;
                }
            }
        }
        return null;
    }

    public void updateDownload(DownloadItem item) {
        if (downloadList == null || item == null) {
            return;
        }
        // indexOf uses DownloadItem.equals, so the stored entry with the same comic id is swapped
        // for the given object at the same position; nothing happens when none matches.
        int pos = downloadList.indexOf(item);
        if (pos != -1) {
            downloadList.remove(pos);
            downloadList.add(pos, item);
        }
    }

    /**
     * Builds local image paths as chaptersDir/comicId/chapterId/md5(imageUrl), in image order; for
     * comic 7, chapter 42 that is _downloaded_chapters/7/42/ followed by the URL's MD5. Returns
     * null without a chapters directory, a chapter item or its images.
     */
    public String[] getChapterImagePaths(ChapterItem chapterItem) {
        // 单次初始化
        if (chaptersDir == null) {
            // Retries directory setup when it failed at construction; the second null check under
            // the lock keeps concurrent callers from both running it.
            synchronized (this) {
                if (chaptersDir == null) {
                    ensureChaptersDir();
                }
            }
        }
        if (chaptersDir == null) {
            return null;
        }

        String[] paths = null;
        if (chapterItem != null && chapterItem.images != null) {
            int count = chapterItem.images.size();
            paths = new String[count];
            for (int j = 0; j < count; ++j) {
                String imageUrl = chapterItem.images.get(j).imageUrl;
                paths[j] = new File(chaptersDir, chapterItem.comicId + "/" + chapterItem.chapterId + "/" + IoUtils.md5(imageUrl)).getPath();
            }
        }
        return paths;
    }

    public void saveChapterItem(ChapterItem chapterItem) {
        synchronized (this) {
            // Rejects null items, non-positive ids and items without images, so such items never
            // reach disk.
            if (chapterItem == null ||
                    chapterItem.comicId <= 0 ||
                    chapterItem.chapterId <= 0 ||
                    chapterItem.images == null ||
                    chapterItem.images.size() == 0) {
                Logger.warn("DownloadHistoryManager", "persistChapterItem() error, illegal args");
                return;
            }
            if (chaptersDir == null) {
                Logger.warn("DownloadHistoryManager", "persistChapterItem() error, external storage not available");
                return;
            }
            // Same directory layout as the image paths, with the metadata file stored beside the
            // images.
            String dataPath = chapterItem.comicId + "/" + chapterItem.chapterId + "/_chapter_images_v2.dat";
            File chapterInfoFile = new File(chaptersDir, dataPath);
            if (!chapterInfoFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                chapterInfoFile.getParentFile().mkdirs();
            }
            // Write failures are only logged; the caller gets no signal.
            if (!IoUtils.writeStringToFile(chapterInfoFile, chapterItem.toJsonString())) {
                Logger.warn("DownloadHistoryManager", "persistChapterItem(), failed to persist " + chapterItem.order);
            }
        }
    }

    /**
     * The whole lookup runs under the same lock as saveChapterItem; the nested saveChapterItem
     * call re-enters it, since Java monitors are reentrant.
     */
    public ChapterItem queryChapterItem2(long comicId, long chapterId) {
        synchronized (this) {
            if (chaptersDir == null) {
                return null;
            }
            String dataPath = comicId + "/" + chapterId + "/_chapter_images_v2.dat";
            File chapterInfoFile = new File(chaptersDir, dataPath);
            if (chapterInfoFile.exists()) { 
                if (Logger.enabled) {
                    Log.i("DownloadHistoryManager", "queryChapterItem(), comic id = " + comicId + ", chapter id = " + chapterId + ", v2 file exists, load from it");
                }
                // Returns null when the v2 file cannot be read or parsed, without falling back to
                // the old file.
                return loadChapterItem(chapterInfoFile);
            }
            
            // If no v2 file exists, the old file is read through the compat helper, rewritten in
            // v2 form, then deleted, so later queries read the v2 file. The old file is deleted
            // only when the v2 file exists.
            String dataPathOld = comicId + "/" + chapterId + "/_chapter_images.dat";
            File chapterInfoFileOld = new File(chaptersDir, dataPathOld);
            if (chapterInfoFileOld.exists()) {
                if (Logger.enabled) {
                    Log.i("DownloadHistoryManager", "queryChapterItem(), v2 file does not exist, load from old one");
                }
                ChapterItem item = loadDownloadChapterItem(chapterInfoFileOld);

                if (item != null) {
                    if (Logger.enabled) {
                        Log.i("DownloadHistoryManager", "queryChapterItem(), transfer old chapter images info from old file to v2 file");
                    }
                    // saveChapterItem skips items with non-positive ids or no images without
                    // error; then no v2 file appears, the old file stays, and the item is still
                    // returned.
                    saveChapterItem(item);
                    if (chapterInfoFile.exists() && !chapterInfoFileOld.delete()) {
                        Logger.error("DownloadHistoryManager", "queryChapterItem(), delete old chapter images info file failed");
                    }
                }
                return item;
            } 
            return null;
        }
    }

    /**
     * Reads one v2 chapter file; returns null on a read failure or invalid JSON.
     */
    private ChapterItem loadChapterItem(File file) {
        String s = IoUtils.readFileToString(file);
        if (s != null) {
            try {
                return BaseJsonModel.fromJsonObject(new JSONObject(s), ChapterItem.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Deletes only the old and v2 metadata files for the chapter; the image files and directories
     * are left in place, and delete results are ignored.
     */
    public void deleteChapterImages(long comicId, long chapterId) {
        if (chaptersDir != null) {
            String dataPathOld = comicId + "/" + chapterId + "/_chapter_images.dat";
            File chapterInfoFileOld = new File(chaptersDir, dataPathOld);
            if (chapterInfoFileOld.exists()) {
                //noinspection ResultOfMethodCallIgnored
                chapterInfoFileOld.delete();
            }

            String dataPath = comicId + "/" + chapterId + "/_chapter_images_v2.dat";
            File chapterInfoFile = new File(chaptersDir, dataPath);
            if (chapterInfoFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                chapterInfoFile.delete();
            }
        }
    }

    /**
     * Writes the summary to comicId/_cm_summary.dat, creating the comic directory first; bad
     * arguments, a missing chapters directory and write failures are only logged.
     */
    public void saveComicSummary(long comicId, ComicSummary summary) {
        if (comicId <= 0 || summary == null) {
            Logger.warn("DownloadHistoryManager", "persistComicItemSummary() error, illegal args");
            return;
        }
        if (chaptersDir == null) {
            Logger.warn("DownloadHistoryManager", "persistComicItemSummary() error, external storage not available");
            return;
        }
        String dataPath = comicId + "/_cm_summary.dat";
        File chapterInfoFile = new File(chaptersDir, dataPath);
        if (!chapterInfoFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            chapterInfoFile.getParentFile().mkdirs();
        }
        if (!IoUtils.writeStringToFile(chapterInfoFile, summary.toJsonString())) {
            Logger.warn("DownloadHistoryManager", "persistComicItemSummary(), failed to persist summary file for comic " + comicId);
        }
    }

    /**
     * Returns null when there is no chapters directory or summary file, or when the file cannot be
     * read or parsed.
     */
    public ComicSummary getComicSummary(long comicId) {
        if (chaptersDir == null) {
            return null;
        }
        String dataPath = comicId + "/_cm_summary.dat";
        File summaryFile = new File(chaptersDir, dataPath);
        if (summaryFile.exists()) {
            String s = IoUtils.readFileToString(summaryFile);
            if (s != null) {
                try {
                    return BaseJsonModel.fromJsonObject(new JSONObject(s), ComicSummary.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void deleteComicSummary(long comicId) {
        if (chaptersDir != null) {
            String dataPath = comicId + "/_cm_summary.dat";
            File summaryFile = new File(chaptersDir, dataPath);
            if (summaryFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                summaryFile.delete();
            }
        }
    }

    /**
     * Returns {old file, v2 file} in the app's internal files directory. The base locale uses
     * plain names and any other locale appends its tag; for example, current locale th with a
     * different base gives _download_history_th and _download_history_v2_th.
     */
    private File[] getHistoryFiles() {
        File filesDir = context.getFilesDir();
        if (!filesDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            filesDir.mkdirs();
        }
        String baseLocale = AppConfigs.getString("DefaultLocale");
        String currentLocale = WeComicsApp.getInstance().getLocaleTag();
        File v1File, v2File;
        if (currentLocale.equals(baseLocale)) { // 基准语言，使用通用名
            v1File = new File(filesDir, "_download_history");
            v2File = new File(filesDir, "_download_history_v2");
        } else { // 其他语言，使用附带语言名的文件名
            v1File = new File(filesDir, "_download_history_" + currentLocale);
            v2File = new File(filesDir, "_download_history_v2_" + currentLocale);
        }
        return new File[] { v1File, v2File };
    }

    /**
     * Clears the list in place first, so copies from getDownloads are unaffected. Prefers the v2
     * file and deletes the old file only when v2 parses; when v2 is missing or unparsable, the old
     * file is read through CompatBridge. If neither yields data, the list ends up empty or null.
     */
    void reloadDownloads() {
        if (downloadList != null) {
            downloadList.clear();
        }
        File[] files = getHistoryFiles();
        File v1File = files[0];
        // Updated on every reload so a later persistDownloads2 writes to the current locale's
        // file.
        v2File = files[1];
        if (Logger.enabled) {
            Log.i("DownloadHistoryManager", "Downloads content file = " + v1File.getPath());
            Log.i("DownloadHistoryManager", "Downloads content file(v2) = " + v2File.getPath());
        }

        LinkedList<DownloadItem> downloadsV2 = null;
        if (v2File.exists()) {
            if (Logger.enabled) {
                Log.i("DownloadHistoryManager", "loadLocalDownloads(), v2 file exists, load it");
            }
            downloadsV2 = parseDownloadHistory(v2File);
        }
        // An empty array still counts as success here, so it also triggers deletion of the old
        // file.
        if (downloadsV2 != null) {
            if (Logger.enabled) {
                Log.i("DownloadHistoryManager", "loadLocalDownloads(), load downloads successfully from v2 file");
            }
            downloadList = downloadsV2;

            if (v1File.exists()) {
                if (Logger.enabled) {
                    Log.i("DownloadHistoryManager", "loadLocalDownloads(), old file exists, time to delete it from storage safely");
                }
                // time to delete v1 file
                if (!v1File.delete()) {
                    Logger.error("DownloadHistoryManager", "Failed to delete old downloads file");
                }
            }
        } else if (v1File.exists()) {
            if (Logger.enabled) {
                Log.i("DownloadHistoryManager", "loadLocalDownloads(), v2 file does not exist, load from old one");
            }
            // Old data is not rewritten here; once a persistDownloads2 call creates the v2 file,
            // the next reload deletes the old one.
            downloadList = loadLegacyDownloads(v1File);
        }
        if (Logger.enabled) {
            Log.i("DownloadHistoryManager", "Load downloads: " + ((downloadList != null) ? (downloadList.size() + " items") : "null"));
        }
    }

    private LinkedList<DownloadItem> loadLegacyDownloads(File file) {
        return CompatBridge.getInstance(context).loadDownloadHistory(file);
    }

    /**
     * Returns null when the file cannot be read or a JSONException occurs anywhere in the try
     * block, which drops items already parsed; non-object entries are logged and skipped.
     */
    private LinkedList<DownloadItem> parseDownloadHistory(File file) {
        LinkedList<DownloadItem> downloads = null;
        String jsonStr = IoUtils.readFileToString(file);
        if (jsonStr != null) {
            try {
                JSONArray array = new JSONArray(jsonStr);
                int arrayLen = array.length();
                downloads = new LinkedList<>();
                for (int i = 0; i < arrayLen; ++i) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        downloads.add(BaseJsonModel.fromJsonObject(obj, DownloadItem.class));
                    } else {
                        Logger.warn("DownloadHistoryManager", "Invalid item at " + i + " of downloads history file(v2)");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return downloads;
    }

    private ChapterItem loadDownloadChapterItem(File file) {
        return CompatBridge.getInstance(context).loadDownloadChapterItem2(file);
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, leaving chaptersDir
     * null; a failed mkdirs is not detected.
     */
    private void ensureChaptersDir() {
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            chaptersDir = new File(externalDir, "_downloaded_chapters");
            if (!chaptersDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                chaptersDir.mkdirs();
            }
        }
    }

    /**
     * Adds each source element that target does not already contain by equals, then sorts target
     * with compareTo and returns how many were added; source is not modified. Example: source [A,
     * B] and target [B, C] give [B, C, A] before sorting and a count of 1.
     */
    private <T extends Comparable<T>> int mergeInto(ArrayList<T> source, ArrayList<T> target) {
        int newCount = 0;
        int m = source.size();
        for (int i = 0; i < m; ++i) {
            T t = source.get(i);
            if (!target.contains(t)) {
                target.add(t);
                newCount++;
            }
        }
        Collections.sort(target);
        return newCount;
    }

    /**
     * May be null when external storage was unavailable.
     */
    public File getDownloadDir() {
        return chaptersDir;
    }

}
