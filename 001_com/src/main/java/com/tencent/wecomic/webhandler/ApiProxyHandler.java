/*
 * Proxies an HTTP request described by a web page through the app's network stack and returns the
 * response to the page's JavaScript. handle decodes the JSON in the params query value and checks
 * the target url against the prefix list in the app config. It then runs the request on
 * ThreadPools.executor with the shared CommonHeaders. Every outcome, rejection included, ends in
 * sendResult, which calls weco.inform on the UI thread with the page's opid so the page can match
 * the reply to its call. Error codes are -1 for an I/O failure, -2 for a server failure, -3 for
 * any other parse result and -4 for a rejected API.
 */
package com.tencent.wecomic.webhandler;

import android.net.Uri;
import android.webkit.WebView;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.LegacyRecord;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.jsbridge.WebAction;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiProxyHandler extends WebAction {
    @Override
    public void handle(final BaseFragment fragment, final WebView view, final Uri uri) {
        // opid is read last, so when url or method is missing, getString throws first and
        // operationId keeps this default; the page still gets a reply, but without its id.
        String opId = "";
        String url = null;
        String params = null;
        String method = null;
        try {
            // URLDecoder.decode throws NullPointerException when the params query value is absent;
            // the catch below absorbs it and leaves all four values at their defaults.
            String decoded = URLDecoder.decode(uri.getQueryParameter("params"), "utf-8");
            if (decoded != null && decoded.length() > 0) {
                final JSONObject paramsJO = new JSONObject(decoded);
                url = paramsJO.getString("url");
                params = paramsJO.optString("data");
                method = paramsJO.getString("method");
                opId = paramsJO.optString("opid");
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                e.printStackTrace();
            }
        }
        final String operationId = opId;
        final String requestApi = url;
        final String requestParams = params;
        final String requestMethod = method;

        final LegacyRecord appConfig = WeComicsApp.getInstance().getAppConfig();
        String[] apis = appConfig != null ? appConfig.tags : null;
        // Without a configured list no API is allowed; an empty list allows all
        boolean supported = apis != null;
        // Matching is by prefix: with a tag "v1/Comic", a url "v1/Comic/list" passes and
        // "v2/Comic" does not; a null requestApi never matches a tag.
        if (apis != null && apis.length > 0) {
            supported = false;
            for (String api : apis) {
                if (requestApi != null && requestApi.startsWith(api)) {
                    supported = true;
                    break;
                }
            }
        }
        if (!supported) {
            fragment.logE("API " + requestApi + " is not supported");

            String error = "{\"error_code\":-4,\"msg\":\"Unsupported request\"}";
            sendResult(view, operationId, error);
            return;
        }

        // The network call blocks, so it runs on the executor; fragment and view are captured here
        // and used later from that worker thread.
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl(requestApi);
                builder.setMethod(requestMethod);
                CommonHeaders headers = CommonHeaders.getInstance();
                builder.setHeaders(headers);

                // Each top-level key of data becomes a request parameter, with non-string values
                // turned into text by getString and empty keys dropped. If data is not a JSON
                // object, the catch swallows the error and the request goes out without
                // parameters.
                if (requestParams != null && requestParams.length() > 0) {
                    try {
                        JSONObject paramsJO = new JSONObject(requestParams);
                        HashMap<String, String> params = new HashMap<String, String>();
                        Iterator<String> it = paramsJO.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            if (key != null && key.length() > 0) {
                                String value = paramsJO.getString(key);
                                params.put(key, value);
                            }
                        }
                        builder.setParams(params);
                    } catch (JSONException e) {

                    }
                }

                HttpCall call = builder.build();
                // execute2 runs the request synchronously on this worker thread; parse yields
                // either the body as a String or one of the ResponseParser markers, which are
                // compared by identity below.
                ResponseParser parser = new ResponseParser(call.execute2());
                Object result = parser.parse();

                // A string result goes verbatim into the second argument of weco.inform, so the
                // body must already be a valid JavaScript expression such as JSON text.
                if (result instanceof String) {
                    String raw = (String) result;
                    if (Logger.enabled) {
                        fragment.logI("Resp(" + requestApi + ") = " + raw);
                    }
                    sendResult(view, operationId, raw);
                } else if (result == ResponseParser.ERROR_IO) {
                    String errorMs = fragment.getStringSafe(R.string.h5_req_io_error);
                    String error = "{\"error_code\":-1"
                            + ",\"msg\":\"" + errorMs + "\"}";
                    sendResult(view, operationId, error);
                } else if (result == ResponseParser.ERROR_SERVER) {
                    String errorMs = fragment.getStringSafe(R.string.h5_req_io_error);
                    String error = "{\"error_code\":-2"
                            + ",\"msg\":\"" + errorMs + "\"}";
                    sendResult(view, operationId, error);
                } else {
                    String errorMs = fragment.getStringSafe(R.string.h5_req_io_error);
                    String error = "{\"error_code\":-3"
                            + ",\"msg\":\"" + errorMs + "\"}";
                    sendResult(view, operationId, error);
                }
            }
        });
    }

    /**
     * Builds the script weco.inform(opid, result, {from_server:true}); and loads it through
     * view.post so that loadUrl runs on the UI thread while callers run on the executor. result is
     * inserted as-is, so callers pass JSON text.
     */
    private void sendResult(WebView view, String operationId, String result) {
        final StringBuilder builder = new StringBuilder();
        builder.append("javascript:weco.inform")
                .append("(").append(toJsLiteral(operationId))
                .append(",").append(result).append(",")
                .append("{from_server:true}").append(");");
        view.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(builder.toString());
            }
        });
    }

    /**
     * Turns the operation id into a JavaScript argument. Text that BigDecimal accepts is emitted
     * bare as a number (42 stays 42), other text is quoted by JSONObject.quote (abc becomes
     * "abc"), and null becomes the literal null.
     */
    private static String toJsLiteral(String value) {
        if (value == null) {
            return "null";
        }
        try {
            new BigDecimal(value);
            return value;
        } catch (NumberFormatException e) {
            return JSONObject.quote(value);
        }
    }
}
