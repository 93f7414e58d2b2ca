/*
 * Refreshes the popup list for the current locale on a pool thread. It loads the cached copy from
 * disk, posts to v3/popup/index, and for an accepted reply saves the list under the shared lock,
 * then posts PopupDisplayTask to the activity's UI thread.
 */
package com.tencent.wecomic;

import android.app.Activity;

import com.tencent.wecomic.comic.data.PopupListConfig;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

/*package*/ class PopupFetchTask implements Runnable {

    final GlideBitmapLoadingListener listener;
    final Activity activity;

    PopupFetchTask(StaticDataManager dataManager, Activity activity, GlideBitmapLoadingListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        String localeTag = WeComicsApp.getInstance().getLocaleTag();
        // Loading the file first means getPopupInfo has this locale's list even when the request
        // below fails.
        StaticDataManager.getInstance().readPopupInfo(localeTag);

        RequestBuilder builder = new RequestBuilder();
        builder.setMethod("POST");
        builder.setUrl("v3/popup/index");
        builder.setHeaders(CommonHeaders.getInstance());

        HttpCall call = builder.build();
        ResponseParser parser = new ResponseParser(call.execute2());
        Object result = parser.parse();
        // A parse result that is not a String is ignored without logging.
        if (result instanceof String) {
            String content = (String) result;
            if (Logger.enabled) {
                Logger.i("StaticDataManager", "Resp(v3/popup/index) = " + content);
            }
            PopupListConfig config = ServerResponse.fromJson2(content, PopupListConfig.class);
            // Only a parsed reply with errorCode 2 is saved and shown; a null parse or any other
            // code keeps the cached list.
            if (config != null && config.errorCode == 2) {
                synchronized (StaticDataManager.getInstance().getLock()) {
                    PrivilegeListData data = new PrivilegeListData();
                    data.items = config.popups;
                    StaticDataManager.getInstance().savePopupInfo(localeTag, data);
                }
                activity.runOnUiThread(new PopupDisplayTask(this, config));
            }
        }
    }
}
