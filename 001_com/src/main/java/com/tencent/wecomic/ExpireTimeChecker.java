/*
 * Background task that asks the server for the current user's read-privilege expiry time and, when
 * the reply parses with errorCode 2, swaps it into the activity's expireInfo and posts an
 * ExpireTimeUpdate to the activity's main handler. Without a current user it returns before any
 * request. A failed request, a non-string reply or another error code leaves expireInfo unchanged.
 * The force flag is not used here and is only carried through to the update.
 */
package com.tencent.wecomic;

import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.TimeInfo;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

class ExpireTimeChecker implements Runnable {

    final MainActivity activity;
    final boolean force;

    ExpireTimeChecker(MainActivity activity, boolean force) {
        this.activity = activity;
        this.force = force;
    }

    @Override
    public void run() {
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            return;
        }

        RequestBuilder request = new RequestBuilder();
        request.setUrl("api/v1.2.9/newUserReadPrivilege/getExpireTime");
        request.setHeaders(CommonHeaders.getInstance());

        HttpCall call = request.build();
        Object response = new ResponseParser(call.execute2()).parse();

        TimeInfo infoNew = null;
        if (response instanceof String) {
            String result = (String) response;
            if (Logger.debugEnabled) {
                Logger.info("MainActivity", "Resp(api/v1.2.9/newUserReadPrivilege/getExpireTime) = " + result);
            }
            infoNew = ServerResponse.fromJson2(result, TimeInfo.class);
        }

        if (infoNew != null && infoNew.errorCode == 2) {
            // The previous value is captured before the swap so the UI-thread step receives both.
            // expireInfo itself is written here, on the worker thread.
            final TimeInfo infoOld = activity.expireInfo;
            activity.expireInfo = infoNew;

            final TimeInfo newInfo = infoNew;
            activity.mainHandler.post(new ExpireTimeUpdate(this, infoOld, newInfo));
        }
    }

}
