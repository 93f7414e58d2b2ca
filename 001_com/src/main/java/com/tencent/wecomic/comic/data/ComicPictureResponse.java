/*
 * Parses a chapter's picture list together with its chapter record and CDN base URL, and can copy
 * the result into a download-history chapter item. Picture URLs are stored relative and get the
 * base prefix only in fillDownloads. The chapter cover, by contrast, is prefixed right away in
 * parseData.
 */
package com.tencent.wecomic.comic.data;

import com.tencent.wecomic.DownloadHistoryManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicPictureResponse extends ServerResponse {
    public static class ComicPicture {
        public String pictureUrl;
        public int width;
        public int height;
    }

    public int totalSize;
    public boolean allPicturesUnlocked;
    public ArrayList<ComicPicture> pictures;
    public ChapterListResponse.Chapter chapter;
    public String cdnBaseUrl;

    /**
     * Does nothing unless errorCode is 2. In that case parseResponse has already run parseData, so
     * pictures and cdnBaseUrl are set. It replaces item.images with a new list and prefixes each
     * URL; for example, base "B/" and "p1.jpg" give "B/p1.jpg".
     */
    public void fillDownloads(DownloadHistoryManager.ChapterItem item) {
        if (errorCode == 2) {
            int cnt = pictures.size();
            item.images = new ArrayList<DownloadHistoryManager.ChapterImage>();
            for (int i = 0; i < cnt; ++i) {
                ComicPicture picture = pictures.get(i);
                DownloadHistoryManager.ChapterImage img = new DownloadHistoryManager.ChapterImage();
                img.imageUrl = cdnBaseUrl + picture.pictureUrl;
                img.width = picture.width;
                img.height = picture.height;
                item.images.add(img);
            }
            // totalSize is copied into updateTime unchanged.
            item.updateTime = totalSize;
        }
    }

    protected void parseData(JSONObject obj) throws JSONException {
        totalSize = obj.getInt("total_size");
        cdnBaseUrl = obj.getString("cdn_base_url");
        int allPictureState = obj.getInt("all_picture_state");
        allPicturesUnlocked = (allPictureState == 2);

        JSONArray arr = obj.getJSONArray("picture_list");
        int cnt = arr.length();
        pictures = new ArrayList<ComicPicture>(cnt);
        for (int i = 0; i < cnt; ++i) {
            JSONObject pictureObj = arr.getJSONObject(i);
            ComicPicture picture = new ComicPicture();
            picture.pictureUrl = pictureObj.getString("picture_url");
            picture.width = pictureObj.getInt("width");
            picture.height = pictureObj.getInt("height");
            pictures.add(picture);
        }

        JSONObject chapterObj = obj.getJSONObject("chapter");
        chapter = ChapterListResponse.parseChapter(chapterObj);
        // Unlike ChapterListResponse.parseData, this adds the prefix without checking for an empty
        // base.
        chapter.cover = cdnBaseUrl + chapter.cover;
    }
}
