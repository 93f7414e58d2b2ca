/*
 * Looks up product details for the goods ids a web page sends and returns the Midas answer to the
 * page. handle parses opid and the goods_ids array from the params JSON, then calls
 * APMidasPayAPI.getProductInfo for those ids under the gwallet environment. The callback hands the
 * response text to sendInform, which posts a weco.inform call to the WebView through
 * GoodsInformRunnable.
 */
package com.tencent.wecomic.webhandler;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.midas.oversea.api.APMidasPayAPI;
import com.tencent.midas.oversea.api.request.IProductInfoCallback;

import app.config.Logger;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.jsbridge.WebAction;
import com.tencent.wecomic.log.AppLog;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoodsInfoHandler extends WebAction {
    @Override
    public void handle(final BaseFragment fragment, final WebView view, final Uri uri) {

        String uriString = null;
        if (uri != null) {
            uriString = uri.toString();
        }
        if (uriString != null) {
            AppLog.logInfo(uriString, "MidasMpInfoEventHandler");
        }
        String opId = "";
        final List goodsIds = new ArrayList();
        try {
            // A null uri or a missing params value makes URLDecoder.decode throw; the catch leaves
            // goodsIds empty, so handle returns below without calling Midas.
            String params = URLDecoder.decode(uri != null ?
                    uri.getQueryParameter("params") : null, "utf-8");
            if (params != null && params.length() > 0) {
                JSONObject paramsJO = new JSONObject(params);
                opId = paramsJO.optString("opid");
                JSONArray array = paramsJO.optJSONArray("goods_ids");
                // A missing goods_ids array gives length 0; optString turns non-string entries
                // into text, so ids 101 and "abc" both arrive as strings.
                int length = array != null ? array.length() : 0;
                for (int i2 = 0; i2 < length; i2++) {
                    goodsIds.add(array != null ? array.optString(i2) : null);
                }
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                e.printStackTrace();
            }
        }
        final String operationId = opId;
        // With no ids the page receives no weco.inform reply at all.
        if (goodsIds.size() == 0) {
            return;

        } else {
            String env = "gwallet";
            APMidasPayAPI.singleton().getProductInfo(env, goodsIds, new IProductInfoCallback() {
                @Override
                public final void onProductInfoResp(String resData) {
                    // resData goes verbatim into the second argument of weco.inform, so it must be
                    // valid JavaScript such as JSON text.
                    GoodsInfoHandler.this.sendInform(view, operationId, resData);
                }
            });
        }
    }

    /**
     * Does nothing when view is null. Otherwise, posting makes loadUrl run on the view's UI
     * thread, whatever thread the product callback arrives on.
     */
    public final void sendInform(WebView view, String operationId, String result) {
        StringBuilder builder;
        builder = new StringBuilder();
        builder.append("javascript:weco.inform").append("(").append(toJsLiteral(operationId))
                .append(",").append(result).append(",").append("{from_server:true}").append(");");
        if (view != null) {
            view.post((Runnable) (new GoodsInformRunnable(view, builder)));

        }
    }

    /**
     * A numeric id is emitted bare (7 stays 7), other text is JSON-quoted, and null becomes the
     * literal null.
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

    /**
     * Holds the view and the finished script so the load can be queued with view.post.
     */
    static final class GoodsInformRunnable implements Runnable {
        final WebView view;
        final StringBuilder builder;

        GoodsInformRunnable(WebView view, StringBuilder builder) {
            this.view = view;
            this.builder = builder;
        }

        @Override
        public final void run() {
            this.view.loadUrl(builder.toString());
        }
    }
}
