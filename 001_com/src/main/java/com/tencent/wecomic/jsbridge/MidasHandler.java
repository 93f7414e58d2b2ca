/*
 * Serves page requests for Midas payment data. It reads a name from the URI's JSON params. For
 * mpInfo it calls the Midas net API, and for productInfo it requests details of the listed goods
 * ids. Each result or error goes back to the page through informPage, which posts a weco.inform
 * script to the WebView using LoadUrlRunnable. Any other name only leads to logging.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.midas.oversea.api.APMidasPayAPI;
import com.tencent.midas.oversea.api.IAPMidasNetCallBack;
import com.tencent.midas.oversea.api.request.IProductInfoCallback;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.log.AppLog;

import app.config.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MidasHandler extends WebAction {
    @Override
    public void handle(BaseFragment fragment, WebView webView, Uri uri) {
        // The base handling runs first, before any params are read.
        super.handle(fragment, webView, uri);
        if (uri != null) {
            String url;
            url = uri.toString();
            if (url != null) {
                AppLog.logInfo(url, "MidasHandler");
            }
        }
        String tag = "MidasHandler";
        String port = null;
        if (uri != null) {
            // The port is kept as text; with a null URI it stays null and is appended as the word
            // null in the script.
            port = String.valueOf(uri.getPort());
        }
        // A holder lets the anonymous callbacks below read the name, which is only known after
        // parsing.
        ObjectRef<String> name = new ObjectRef<String>();
        name.element = "";
        String params;
        try {
            String rawParams = uri != null ? uri.getQueryParameter("params") : null;
            params = rawParams != null ? URLDecoder.decode(rawParams, "utf-8") : null;
        } catch (UnsupportedEncodingException e) {
            // A decoding failure is rethrown unchecked instead of being swallowed like the JSON
            // errors below.
            throw rethrow(e);
        }
        try {
            if (params != null && params.length() > 0) {
                JSONObject paramsJO = new JSONObject(params);
                // optString gives an empty string when name is missing, which matches neither
                // branch below.
                name.element = paramsJO.optString("name");
            }
        } catch (Exception e) {
            //ignore exceptions
            if (Logger.DEBUG) {
                e.printStackTrace();
            }
        }

        // areEqual compares null-safely, so an empty name falls through both branches.
        if (Intrinsics.areEqual(name.element, "mpInfo")) {
            AppLog.logInfo(name.element + " -->", "MidasHandler");
            final String portCopy = port;
            //下单相关 mp
            APMidasPayAPI.singleton().net("mp", new IAPMidasNetCallBack() {
                @Override
                public void MidasNetFinish(String url, String result) {
                    // Success results and error objects both go to the page on the same port;
                    // MidasNetStop sends nothing.
                    informPage(webView, portCopy, result);
                    AppLog.logInfo(name.element + " --> MidasNetFinish result:" + result, tag);
                }

                @Override
                public void MidasNetStop(String url) {

                }

                @Override
                public void MidasNetError(String url, int errCode, String errMsg) {
                    // For errCode 5 and errMsg timeout, this builds
                    // {"error_code":5,"msg":"timeout"}.
                    String s = "{\"error_code\":" + errCode + ",\"msg\":\"" + errMsg + "\"}";
                    informPage(webView, portCopy, s);
                    AppLog.logInfo(name.element + " --> errMsg:" + errMsg + " code:" + errCode, tag);
                }

            });
        } else if (Intrinsics.areEqual(name.element, "productInfo")) {
            AppLog.logInfo(name.element + " -->", "MidasHandler");
            final String portCopy = port;
            //获取道具信息
            List<String> list = new ArrayList<String>();
            try {
                if (params != null && params.length() > 0) {
                    JSONObject paramsJO = new JSONObject(params);
                    JSONObject dataJO = paramsJO.optJSONObject("data");
                    JSONArray arr = dataJO != null ? dataJO.optJSONArray("goods_ids") : null;
                    // Reads data.goods_ids[i].id in order; for example goods_ids
                    // [{"id":"a"},{"id":"b"}] gives the list [a, b], and an element that is not an
                    // object adds null.
                    for (int i = 0, len = (arr != null ? arr.length() : 0); i < len; i++) {
                        JSONObject item = arr != null ? arr.optJSONObject(i) : null;
                        list.add(item != null ? item.optString("id") : null);
                    }
                }
            } catch (Exception e) {
                // A parse error keeps the ids already collected and still continues to the request
                // below.
                AppLog.logInfo(name.element + " --> e:" + e.getMessage(), tag);
                if (Logger.DEBUG) {
                    e.printStackTrace();
                }
            }

            AppLog.logInfo(name.element + " --> list:" + list, tag);
            // With no ids the method returns without calling Midas and without answering the page.
            if (list.size() == 0) {
                return;
            }

            APMidasPayAPI.singleton().getProductInfo("gwallet",
                    list, new IProductInfoCallback() {
                        public void onProductInfoResp(String s) {
                            informPage(webView, portCopy, s);
                            AppLog.logInfo(name.element + " --> result:" + s, tag);
                        }
                    });
        }
    }

    /**
     * Builds javascript:weco.inform(port,s,{from_server:true}); and posts it so loadUrl runs on
     * the WebView's thread; with a null WebView the answer is dropped.
     */
    public final void informPage(WebView webView, String port, String s) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:")
                .append("weco.inform")
                .append("(")
                .append(port)
                .append(",")
                .append(s)
                .append(",")
                .append("{from_server:true}")
                .append(");");

        if (null != webView) {
            webView.post(new LoadUrlRunnable(webView, builder));
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception propagates as-is; the
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

}
