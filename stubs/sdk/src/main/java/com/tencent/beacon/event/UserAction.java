// Stand-in for the Beacon analytics SDK: accepts the events; QIMEI is an id generated and stored on this device.
package com.tencent.beacon.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.beacon.qimei.IAsyncQimeiListener;
import com.tencent.beacon.qimei.Qimei;

import java.util.Map;

import stubs.StoredIds;

public class UserAction {
    private static Context context;

    public static void setLogAble(boolean logAble, boolean detail) {
    }

    public static void setAppKey(String appKey) {
    }

    public static void setChannelID(String channel) {
    }

    public static void setUserID(String userId) {
    }

    public static void setAdditionalInfo(Map<String, String> info) {
    }

    public static void initUserAction(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** There is no analytics service here; the event is accepted and dropped. */
    public static boolean onUserAction(String eventName, boolean success, long elapse, long size,
                                       Map<String, String> params, boolean realTime, boolean immediately) {
        return context != null;
    }

    /** Null until initUserAction has run, as the id is kept in the application's storage. */
    public static String getQIMEI() {
        return context == null ? null : StoredIds.get(context, "qimei");
    }

    public static void getQimei(final IAsyncQimeiListener listener) {
        final String id = getQIMEI();
        new Handler(Looper.getMainLooper()).post(() -> listener.onQimeiDispatch(id == null ? null : new Qimei(id)));
    }
}
