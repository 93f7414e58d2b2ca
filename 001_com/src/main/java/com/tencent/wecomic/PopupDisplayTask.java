/*
 * Starts a Glide load with callback for the picture of every popup in a fetched list, sending each
 * result to the fetch task's listener; PopupFetchTask posts it to the UI thread.
 */
package com.tencent.wecomic;

import com.tencent.wecomic.comic.data.PopupListConfig;
import com.tencent.wecomic.imgloader.GlideImageLoader;

/*package*/ class PopupDisplayTask implements Runnable {

    final PopupFetchTask fetchTask;
    final PopupListConfig popupList;

    PopupDisplayTask(PopupFetchTask fetchTask, PopupListConfig popupList) {
        this.fetchTask = fetchTask;
        this.popupList = popupList;
    }

    @Override
    public void run() {
        for (PopupListConfig.PopupItem item : popupList.popups) {
            GlideImageLoader.loadWithCallback(fetchTask.activity, item.picUrl, fetchTask.listener);
        }
    }
}
