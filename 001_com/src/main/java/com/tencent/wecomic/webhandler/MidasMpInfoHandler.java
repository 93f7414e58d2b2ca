/*
 * Asks the Midas SDK for its mp network data for a web page and relays the outcome through
 * weco.inform. handle reads only opid from the params JSON, then calls APMidasPayAPI.net with a
 * callback. On success the SDK result passes through unchanged, and on error the code and data are
 * wrapped into an error_code/msg object; a stop sends nothing. sendInform builds the script and
 * posts it through MidasInformRunnable so loadUrl runs on the UI thread.
 */
package com.tencent.wecomic.webhandler;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.midas.oversea.api.APMidasPayAPI;
import com.tencent.midas.oversea.api.IAPMidasNetCallBack;

import app.config.Logger;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.jsbridge.WebAction;
import com.tencent.wecomic.log.AppLog;

import java.math.BigDecimal;
import java.net.URLDecoder;

import org.json.JSONObject;

public final class MidasMpInfoHandler extends WebAction {
    /**
     * Tag for the AppLog entries written by the callbacks; handle's first log line uses the same
     * text directly.
     */
    private final String tag = "MidasMpInfoEventHandler";

    public final String getTag() {
        return tag;
    }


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
        // A failure here only loses opid; the Midas call below is made in every case.
        try {
            String params = URLDecoder.decode(uri != null ?
                    uri.getQueryParameter("params") : null, "utf-8");
            if (params != null && params.length() > 0) {
                JSONObject paramsJO = new JSONObject(params);
                opId = paramsJO.optString("opid");
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                e.printStackTrace();
            }
        }
        final String operationId = opId;

        APMidasPayAPI.singleton().net("mp", new IAPMidasNetCallBack() {
            @Override
            public void MidasNetError(String errMsg, int code, String data) {
                // The SDK's code becomes error_code and its data string becomes msg; errMsg itself
                // is not sent to the page.
                MidasMpInfoHandler.this.sendInform(view, operationId, "{\"error_code\":" + code + ",\"msg\":\"" + data + "\"}");
                AppLog.logInfo(MidasMpInfoHandler.this.getTag() + " --> errMsg:" + data + " code:" + code, MidasMpInfoHandler.this.getTag());
            }

            @Override
            public void MidasNetStop(String reqType) {
            }

            @Override
            public void MidasNetFinish(String reqType, String result) {
                // result is passed through verbatim and must already be valid JavaScript such as
                // JSON text.
                MidasMpInfoHandler.this.sendInform(view, operationId, result);
                AppLog.logInfo(MidasMpInfoHandler.this.getTag() + " --> MidasNetFinish result:" + result, MidasMpInfoHandler.this.getTag());
            }
        });
    }

    /**
     * A null view drops the reply without any error.
     */
    public final void sendInform(WebView view, String operationId, String result) {
        StringBuilder builder;
        builder = new StringBuilder();
        builder.append("javascript:weco.inform").append("(").append(toJsLiteral(operationId))
                .append(",").append(result).append(",").append("{from_server:true}").append(");");
        if (view != null) {
            view.post((Runnable) (new MidasMpInfoHandler.MidasInformRunnable(view, builder)));
        }
    }

    /**
     * A numeric id such as 15 stays bare, other text is JSON-quoted, and null becomes the literal
     * null.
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
    static final class MidasInformRunnable implements Runnable {
        final WebView view;
        final StringBuilder builder;

        MidasInformRunnable(WebView view, StringBuilder builder) {
            this.view = view;
            this.builder = builder;
        }

        @Override
        public final void run() {
            this.view.loadUrl(builder.toString());
        }
    }
}
