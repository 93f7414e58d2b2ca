/*
 * Runs a purchase requested by a web page. execute rejects a call without a logged-in user, then
 * refreshes the user's info from the server on a background thread. Only error code 2 goes on to
 * startPurchase, which builds the product from the page's JSON and posts a PurchaseTask to the
 * WebView. Every outcome reaches the page through informWeb, which calls weco.inform with the
 * request URI's port and a JSON result.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ProductListResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserInfo;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

import org.json.JSONObject;

public class PurchaseAction extends NavigationHandler.RouteHandler {

    @Override
    public void execute(final BaseFragment fragment, final WebView view, Uri data, final String jsonParams, final ResultCallback callback) {
        // The port of the bridge URI is echoed back as the first argument of weco.inform;
        // Uri.getPort gives -1 when the URI has none.
        final int port = data.getPort();
        if (WeComicsApp.getInstance().getCurrentUser() == null) {
            informWeb(view, port, "{\"error_code\":401,\"msg\":\"Unauthorized\"}", callback);
            return;
        }

        // The network call blocks, so it runs on ThreadPools.executor; informWeb posts back to the
        // view, which is why it may be called from this thread.
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                String errorCodePrefix = "{\"error_code\":-3,\"msg\":\"";
                String errorIO = fragment.getStringSafe(R.string.h5_req_io_error);
                final String refreshApiUrl = "v1/User/getUserInfo";

                String json;
                RequestBuilder rBuilder = new RequestBuilder();
                rBuilder.setUrl(refreshApiUrl);
                rBuilder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = rBuilder.build();
                Object responseObj = new ResponseParser(call.execute2()).parse();
                if (responseObj instanceof String) {
                    String payLoad = (String) responseObj;
                    if (Logger.DEBUG) {
                        fragment.logI("Resp(" + refreshApiUrl + ") = " + payLoad);
                    }
                    ServerResponse serverResponse = (UserInfo) ServerResponse.fromJson2(payLoad, UserInfo.class);
                    if (serverResponse != null) {
                        // Server code 2 continues to payment and 401 reports Unauthorized. Any
                        // other code, or an unparsable body, reports -3 with the raw payload as
                        // sub_msg, which JSONObject.quote escapes so that quotes in the body keep
                        // the JSON valid.
                        if (serverResponse.errorCode == 2) {
                            startPurchase(fragment, view, data, jsonParams, callback);
                        } else if (serverResponse.errorCode == 401) {
                            informWeb(view, port, "{\"error_code\":401,\"msg\":\"Unauthorized\"}", callback);
                        } else {
                            json = errorCodePrefix + errorIO + "\",\"sub_msg\":" + JSONObject.quote(payLoad) + "}";
                            informWeb(view, port, json, callback);
                        }
                    } else {
                        json = errorCodePrefix + errorIO + "\",\"sub_msg\":" + JSONObject.quote(payLoad) + "}";
                        informWeb(view, port, json, callback);
                    }
                } else if (responseObj == ResponseParser.NET_ERROR) {
                    json = "{\"error_code\":-1,\"msg\":\"" + errorIO + "\"}";
                    informWeb(view, port, json, callback);
                } else if (responseObj == ResponseParser.IO_ERROR) {
                    json = "{\"error_code\":-2,\"msg\":\"" + errorIO + "\"}";
                    informWeb(view, port, json, callback);
                } else {
                    json = "{\"error_code\":-3,\"msg\":\"" + errorIO + "\"}";
                    informWeb(view, port, json, callback);
                }
            }
        });
    }

    /**
     * Runs on the executor thread. id, price, currency, country, microprice (long) and coins (int)
     * are required, while type and presents fall back to 0. A missing or mistyped key throws and
     * is reported as -3 with the exception text as sub_msg.
     */
    private void startPurchase(BaseFragment fragment, WebView view, Uri data, final String jsonParams, final ResultCallback callback) {
        int port = data.getPort();

        try {
            JSONObject json = new JSONObject(jsonParams);
            ProductListResponse.Product product = new ProductListResponse.Product();
            product.productId = json.getString("id");
            product.price = json.getString("price");
            product.currency = json.getString("currency");
            product.country = json.getString("country");
            product.microPrice = json.getLong("microprice");
            product.coins = json.getInt("coins");
            product.type = json.optInt("type");
            int presents = json.optInt("presents");

            // These three entries are what PurchaseTask hands to MidasPayManager.pay2: the flag,
            // the product and the bonus coin count.
            HashMap<String, Object> params = new HashMap<>();
            params.put("_is_specific_p", true);
            params.put("_specific_p", product);
            params.put("_given_coins", presents);

            PurchaseTask purchaseWork = new PurchaseTask(this, fragment, params, view, port, callback);
            view.post(purchaseWork);
        } catch (Exception ex) {
            if (Logger.DEBUG) {
                ex.printStackTrace();
            }
            String errorIO = fragment.getStringSafe(R.string.h5_req_io_error);
            String json = "{\"error_code\":" + -3 + ",\"msg\":\"" + errorIO + "\",\"sub_msg\":" + JSONObject.quote(ex.getMessage()) + "}";
            informWeb(view, port, json, callback);
        }
    }

    /**
     * Builds one statement and posts it, so callers on any thread can use it; e.g. port 8080 with
     * {"error_code":2} gives javascript:weco.inform(8080,{"error_code":2},{from_server:false});
     * The callback hears true before the script loads, for errors as well as success.
     */
    final void informWeb(final WebView view, int port, String jsonParams, final ResultCallback callback) {
        final StringBuilder javaScriptStatement = new StringBuilder();
        javaScriptStatement.append("javascript:").append("weco.inform").append("(").append(port).append(",");
        javaScriptStatement.append(jsonParams).append(",");
        javaScriptStatement.append("{from_server:false}").append(");");

        view.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(true);
                }
                view.loadUrl(javaScriptStatement.toString());
            }
        });
    }
}
