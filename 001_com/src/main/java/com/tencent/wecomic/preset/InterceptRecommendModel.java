/*
 * Caches one recommendation list per locale in an app-private file. getRecommend returns the
 * cached list when the file parses and otherwise fetches the list synchronously. loadAsync and
 * refreshRecommend only refresh the file in the background and discard the result. A fetched
 * response is written to the cache only when its errorCode is 2.
 */
package com.tencent.wecomic.preset;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.comic.data.ComicListResponse;
import com.tencent.wecomic.comic.data.ServerResponse;

import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import app.config.IoUtils;
import app.config.Logger;

public class InterceptRecommendModel {
    private static final String LOG_TAG = "InterceptRecommendModel";
    private static final String CACHE_PREFIX = "file_intercept_recommend";

    /**
     * Performs the same read and parse as loadCached but reduces the result to a yes or no, so a
     * cache hit in getRecommend reads and parses the file twice.
     */
    private boolean checkPresetExists() {
        ComicListResponse data = null;
        try {
            String data2 = IoUtils.readFileToString(WeComicsApp.getInstance().getFileStreamPath(CACHE_PREFIX + WeComicsApp.getInstance().getLocaleTag()));
            if (!TextUtils.isEmpty(data2)) {
                data = ServerResponse.fromJson2(data2, ComicListResponse.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.debug(LOG_TAG, "checkPresetDataExist " + (data != null));
        return data != null;
    }


    private static ComicListResponse loadCached() {
        ComicListResponse data = null;
        try {
            String data2 = IoUtils.readFileToString(WeComicsApp.getInstance().getFileStreamPath(CACHE_PREFIX + WeComicsApp.getInstance().getLocaleTag()));
            if (!TextUtils.isEmpty(data2)) {
                data = ServerResponse.fromJson2(data2, ComicListResponse.class);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.debug(LOG_TAG, "checkPresetDataExist " + (data != null));
        return data;
    }

    /**
     * Returns null for a non-String parser result, an unparsable body or any errorCode other than
     * 2. In each of those cases the existing cache file stays as it was.
     */
    private ComicListResponse loadFromServer() {
        Logger.debug(LOG_TAG, "loadPresetData ");
        String cacheName = CACHE_PREFIX + WeComicsApp.getInstance().getLocaleTag();
        RequestBuilder b2 = new RequestBuilder();
        b2.setUrl("api/v1.4.0/intcptRecommend/comic");
        b2.setHeaders(CommonHeaders.getInstance());
        Object object = new ResponseParser(b2.build().execute2()).parse();
        if (object instanceof String) {
            String data = (String) object;
            Log.e("DialogFragment", "bodyStr==" + data);
            ComicListResponse  dataResp = ServerResponse.fromJson2(data, ComicListResponse.class);
            if (dataResp != null && dataResp.errorCode == 2) {
                IoUtils.writeStringToFile(WeComicsApp.getInstance().getFileStreamPath(cacheName), data);
                return dataResp;
            }
        }
        return null;
    }

    /**
     * Each call creates a throwaway instance; the model has no fields, so the cache file is the
     * only thing instances share.
     */
    public static void refreshRecommend() {
        InterceptRecommendModel model = new InterceptRecommendModel();
        model.loadAsync();
    }

    public void loadAsync() {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(LOG_TAG, "loadPresetDataAsync");

                loadFromServer();
            }
        });
    }

    public ComicListResponse getRecommend() {
        Logger.debug(LOG_TAG, "ServerReadTheDetailsDialogResp");
        // Without a parsable cache, this performs the network request on the calling thread.
        return checkPresetExists() ? loadCached() : loadFromServer();
    }

}
