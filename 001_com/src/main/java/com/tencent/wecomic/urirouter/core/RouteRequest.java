package com.tencent.wecomic.urirouter.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.tencent.wecomic.urirouter.util.UriUtils;

import java.util.Map;

/**
 * One link to open: the uri, the context that opens it and the options set through Router.
 */
public class RouteRequest {
    /**
     * The codes follow HTTP status numbers, except CODE_NO_NETWORK, which means the device has no
     * network.
     */
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_UNAUTHORIZED = 401;
    public static final int CODE_NOT_FOUND = 404;
    public static final int CODE_ERROR = 500;
    public static final int CODE_NO_NETWORK = 501;

    /** A link no handler of the app takes is handed to whichever activity can view it. */
    public static final int MODE_ANY = 1;
    /** Only the app's own handlers may take the link (links from web pages and from the system). */
    public static final int MODE_IN_APP = 2;

    private Context context;
    private Uri uri;
    private int mode = MODE_ANY;
    private boolean newTask;
    private boolean needLogin;
    private Map<String, String> params;
    private RouteCallback callback;
    /**
     * It stays CODE_ERROR unless an interceptor sets another code, so an interception without a
     * code reports 500.
     */
    private int resultCode = CODE_ERROR;

    public RouteRequest(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The package-private setters are for Router and UriRouter. Only uri and resultCode are open
     * to interceptors.
     */
    void setContext(Context context) {
        this.context = context;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * "scheme://host" with the scheme in lower case, the key the scheme handlers match.
     */
    public String getPrefix() {
        return UriUtils.prefixOf(uri);
    }

    public int getMode() {
        return mode;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    /** True when the opened activity starts in a new task (always when the context is no activity). */
    public boolean isNewTask() {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. The
        // application context UriRouter fills in is such a context.
        return newTask || !(context instanceof Activity);
    }

    void setNewTask(boolean newTask) {
        this.newTask = newTask;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public Map<String, String> getParams() {
        return params;
    }

    void setParams(Map<String, String> params) {
        this.params = params;
    }

    RouteCallback getCallback() {
        return callback;
    }

    void setCallback(RouteCallback callback) {
        this.callback = callback;
    }

    public int getResultCode() {
        return resultCode;
    }

    /** Set by an interceptor that stops the request, before it returns true. */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        // Used in UriRouter's log lines.
        return "RouteRequest(" + uri + ", mode=" + mode + ")";
    }
}
