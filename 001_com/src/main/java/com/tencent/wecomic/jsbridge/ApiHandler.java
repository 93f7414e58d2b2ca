/*
 * Handles a page request to make an HTTP call. It reads the target URL and optional data from the
 * URI's JSON params and checks the URL against the prefix list in the app config. It then runs the
 * request on a shared executor and reports either the response body or an error object back to the
 * page by loading a weco.inform script. The URI's port goes back unchanged as the first script
 * argument, and every script is posted to the WebView rather than loaded directly.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.wecomic.LegacyRecord;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.base.BaseFragment;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs an HTTP request on behalf of the page when its URL starts with one of the
 * configured prefixes, and passes the result back through weco.inform.
 */
class ApiHandler extends WebAction {

    @Override
    public void handle(BaseFragment fragment, WebView webView, Uri uri) {
        // getPort returns -1 when the URI has no port; that value is still passed back to the page
        // as-is.
        int port = uri.getPort();
        String path = uri.getLastPathSegment();
        String requestUrl = null;
        String data = null;
        try {
            // If params is absent, decoding null throws and the catch leaves requestUrl and data
            // null; a missing url key also throws, before data is read.
            String params_str = URLDecoder.decode(uri.getQueryParameter("params"), "utf-8");
            if (params_str != null && params_str.length() > 0) {
                JSONObject params = new JSONObject(params_str);
                requestUrl = params.getString("url");
                // optString yields an empty string when data is absent, which later skips building
                // parameters.
                data = params.optString("data");
            }
        } catch (Exception e) {
            //ignore exceptions
            if (Logger.DEBUG) {
                e.printStackTrace();
            }
        }

        LegacyRecord config = WeComicsApp.getInstance().getAppConfig();
        String[] tags = null;
        if (config != null) {
            tags = config.tags;
        }
        // No prefix list means nothing is allowed; an empty list allows everything
        boolean isApiSupported = false;
        if (tags != null) {
            if (tags.length == 0) {
                isApiSupported = true;
            } else {
                // For example, with two prefixes and a URL starting with the second, the loop
                // checks the first, matches the second and breaks; a null URL matches no prefix in
                // a non-empty list.
                for (String tag : tags) {
                    if (requestUrl != null && requestUrl.startsWith(tag)) {
                        isApiSupported = true;
                        break;
                    }
                }
            }
        }
        if (!isApiSupported) {
            fragment.logE("API " + requestUrl + " is not supported");
            // Rejected calls are answered at once with error code -4 and never reach the executor.
            informWeb(webView, port, "{\"error_code\":-4,\"msg\":\"Unsupported request\"}");
            return;
        }

        // Copies are needed because requestUrl and data are reassigned above, so they cannot be
        // captured by the anonymous Runnable.
        final String requestUrl_ = requestUrl;
        final String data_ = data;
        final String path_ = path;
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl(requestUrl_);
                // The URI's last path segment is passed to the builder as the request method.
                builder.setMethod(path_);
                builder.setHeaders(CommonHeaders.getInstance());
                if (data_ != null && data_.length() > 0) {
                    try {
                        JSONObject dataJO = new JSONObject(data_);
                        HashMap<String, String> params = new HashMap<>();
                        // Each non-empty key becomes a string parameter, since getString turns
                        // numbers and nested values into their text; invalid JSON skips setParams
                        // and the request goes out without parameters.
                        for (Iterator<String> it = dataJO.keys(); it.hasNext(); ) {
                            String key = it.next();
                            if (key != null && key.length() > 0) {
                                params.put(key, dataJO.getString(key));
                            }
                        }

                        builder.setParams(params);
                    } catch (JSONException e) {
                        //ignore exceptions
                    }
                }
                HttpCall call = builder.build();
                // execute2 runs the call on this executor thread; parse returns the body as a
                // String on success or one of the ERROR_ sentinels, which are matched below by
                // identity.
                ResponseParser parser = new ResponseParser(call.execute2());
                Object result = parser.parse();
                if (result instanceof String) {
                    String jsonStr = (String) result;
                    if (Logger.DEBUG) {
                        fragment.logI("Resp(" + requestUrl_ + ") = " + jsonStr);
                    }
                    // The body is inserted into the script unquoted, so it must already be a
                    // JavaScript expression such as a JSON object.
                    informWeb(webView, port, jsonStr);
                } else if (result == ResponseParser.ERROR_IO) {
                    String io = fragment.getStringSafe(R.string.h5_req_io_error);
                    informWeb(webView, port, "{\"error_code\":-1,\"msg\":\"" + io + "\"}");
                } else if (result == ResponseParser.ERROR_TIMEOUT) {
                    String timeout = fragment.getStringSafe(R.string.h5_req_io_error);
                    informWeb(webView, port, "{\"error_code\":-2,\"msg\":\"" + timeout + "\"}");
                } else {
                    String other = fragment.getStringSafe(R.string.h5_req_io_error);
                    informWeb(webView, port, "{\"error_code\":-3,\"msg\":\"" + other + "\"}");
                }
            }
        });
    }

    /**
     * Builds javascript:weco.inform(port,json,{from_server:true}); for example, port 7 and json
     * {"a":1} give javascript:weco.inform(7,{"a":1},{from_server:true});.
     */
    private void informWeb(final WebView webView, final int port, String json) {
        final StringBuilder builder = new StringBuilder();
        builder.append("javascript:")
                .append("weco.inform")
                .append("(")
                .append(port)
                .append(",")
                .append(json)
                .append(",")
                .append("{from_server:true}")
                .append(");");

        // loadUrl is posted because WebView methods must run on its UI thread, and this method is
        // called from the executor thread as well as from handle.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(builder.toString());
            }
        });
    }

}
