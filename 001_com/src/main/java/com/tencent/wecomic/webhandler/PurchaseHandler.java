/*
 * Runs an in-app coin purchase requested by a web page and reports each outcome to the page
 * through weco.inform with from_server:false. handle answers 401 at once when no user is signed
 * in. Otherwise it fetches v1/User/getUserInfo on ThreadPools.executor, and only a response with
 * errorCode 2 moves on to startPurchase. startPurchase turns the params JSON into a Product and a
 * map, and PurchaseTask runs MidasPayManager.pay2 on the UI thread. TopUpCallback sends 2 on
 * success and -5 on failure; other errors use -1 for I/O, -2 for server and -3 for anything else.
 */
package com.tencent.wecomic.webhandler;

import android.net.Uri;
import android.webkit.WebView;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.ProductListResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UserInfo;
import com.tencent.wecomic.jsbridge.WebAction;
import com.tencent.wecomic.thirdparty.MidasPayManager;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class PurchaseHandler extends WebAction {
    @Override
    public void handle(final BaseFragment fragment, final WebView view, Uri uri) {
        // The whole decoded params string is kept, not only opid, because startPurchase parses the
        // product fields from it later.
        String opId = "";
        String params = null;
        try {
            params = URLDecoder.decode(uri.getQueryParameter("params"), "utf-8");
            if (params != null && params.length() > 0) {
                final JSONObject paramsJO = new JSONObject(params);
                opId = paramsJO.optString("opid");
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                e.printStackTrace();
            }
        }
        final String operationId = opId;
        final String paramString = params;

        final WeComicsApp application = WeComicsApp.getInstance();
        // The local user check only guards entry; the getUserInfo call below decides whether the
        // purchase proceeds.
        if (application.getCurrentUser() == null) {
            String error = "{\"error_code\":401,\"msg\":\"Unauthorized\"}";
            sendResult(view, operationId, error);
            return;
        }

        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Loaded once up front because every failure branch below reuses the same message.
                String errorMs = fragment.getStringSafe(R.string.h5_req_io_error);

                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/User/getUserInfo");
                CommonHeaders headers = CommonHeaders.getInstance();
                builder.setHeaders(headers);

                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object result = parser.parse();
                boolean requestServer = false;
                if (result instanceof String) {
                    String raw = (String) result;
                    if (Logger.enabled) {
                        fragment.logI("Resp(" + "v1/User/getUserInfo" + ") = " + raw);
                    }
                    // A null response, like any errorCode other than 2 or 401, is reported as -3
                    // with the raw body as sub_msg.
                    ServerResponse response = ServerResponse.fromJson2(raw, UserInfo.class);
                    if (response != null) {
                        // errorCode 2 is the only value that lets the purchase start; 401 is
                        // forwarded to the page as Unauthorized.
                        if (response.errorCode == 2) {
                            requestServer = true;
                        } else if (response.errorCode == 401) {
                            String error = "{\"error_code\":401,\"msg\":\"Unauthorized\"}";
                            sendResult(view, operationId, error);
                        } else {
                            String error = "{\"error_code\":-3"
                                    + ",\"msg\":\"" + errorMs
                                    + "\",\"sub_msg\":\"" + raw + "\"}";
                            sendResult(view, operationId, error);
                        }
                    } else {
                        String error = "{\"error_code\":-3"
                                + ",\"msg\":\"" + errorMs
                                + "\",\"sub_msg\":\"" + raw + "\"}";
                        sendResult(view, operationId, error);
                    }
                } else if (result == ResponseParser.ERROR_IO) {
                    String error = "{\"error_code\":-1"
                            + ",\"msg\":\"" + errorMs + "\"}";
                    sendResult(view, operationId, error);
                } else if (result == ResponseParser.ERROR_SERVER) {
                    String error = "{\"error_code\":-2"
                            + ",\"msg\":\"" + errorMs + "\"}";
                    sendResult(view, operationId, error);
                } else {
                    String error = "{\"error_code\":-3"
                            + ",\"msg\":\"" + errorMs + "\"}";
                    sendResult(view, operationId, error);
                }

                // The purchase starts after the result branches, still on the worker thread;
                // startPurchase only builds the map here and posts the payment to the UI thread.
                if (requestServer) {
                    startPurchase(fragment, view, operationId, paramString);
                }
            }
        });
    }

    /**
     * Requires id, price, currency, country, microprice (read as a long) and coins (an int); type
     * and presents default to 0 when absent. Unparsable params or a missing or ill-typed required
     * key fall into the catch, which reports -3 with the exception message as sub_msg. For
     * example,
     * {"id":"c100","price":"0.99","currency":"USD","country":"US","microprice":990000,"coins":100}
     * builds a product with type 0 and puts 0 under _given_coins.
     */
    private void startPurchase(BaseFragment fragment, WebView view,
                               String operationId, String params) {
        try {
            JSONObject paramsJO = new JSONObject(params);
            ProductListResponse.Product product = new ProductListResponse.Product();
            product.productId = paramsJO.getString("id");
            product.price = paramsJO.getString("price");
            product.currency = paramsJO.getString("currency");
            product.country = paramsJO.getString("country");
            product.microPrice = paramsJO.getLong("microprice");
            product.coins = paramsJO.getInt("coins");
            product.type = paramsJO.optInt("type");
            int presents = paramsJO.optInt("presents");

            // These three keys carry the product and the presents count to MidasPayManager.pay2
            // through PurchaseTask.
            HashMap map = new HashMap();
            map.put("_is_specific_p", true);
            map.put("_specific_p", product);
            map.put("_given_coins", presents);

            // pay2 is given the fragment's activity, so it runs on the UI thread through view.post
            // instead of on this executor thread.
            view.post(new PurchaseTask(this, fragment, map, view, operationId));
        } catch (Exception e) {
            if (Logger.enabled) {
                e.printStackTrace();
            }
            String errorMs = fragment.getStringSafe(R.string.h5_req_io_error);
            String error = "{\"error_code\":-3"
                    + ",\"msg\":\"" + errorMs + "\",\"sub_msg\":\""
                    + e.getMessage() + "\"}";
            sendResult(view, operationId, error);
        }
    }

    /**
     * Builds the same weco.inform script as the other handlers, but with from_server:false.
     * Posting keeps loadUrl on the UI thread whether the caller is the executor or the pay
     * callback.
     */
    private void sendResult(WebView view, String operationId, String result) {
        final StringBuilder builder = new StringBuilder();
        builder.append("javascript:weco.inform")
                .append("(").append(toJsLiteral(operationId))
                .append(",").append(result).append(",")
                .append("{from_server:false}").append(");");
        view.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(builder.toString());
            }
        });
    }

    /**
     * A numeric opid such as 9 is emitted bare, other text is JSON-quoted, and null becomes the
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
     * Carries what the payment callback needs to answer the page: the handler for sendResult, the
     * fragment for strings and its activity, the view and the opid.
     */
    static class PurchaseTask implements Runnable {

        final PurchaseHandler handler;
        final BaseFragment fragment;
        final HashMap map;
        final WebView view;
        final String opId;

        PurchaseTask(PurchaseHandler handler, BaseFragment fragment, HashMap map, WebView view, String opId) {
            this.handler = handler;
            this.fragment = fragment;
            this.map = map;
            this.view = view;
            this.opId = opId;
        }

        @Override
        public void run() {
            // getInstance and pay2 both receive the fragment's activity at the moment the task
            // runs.
            MidasPayManager payManager = MidasPayManager.getInstance(fragment.getActivity());
            payManager.pay2(fragment.getActivity(), map, new TopUpCallback(this));
        }

        static class TopUpCallback implements MidasPayManager.PayResultListener {

            final PurchaseTask task;

            TopUpCallback(PurchaseTask task) {
                this.task = task;
            }

            @Override
            public void onPayResult(int topUp, int amount, String channelUrl) {
                // Only topUp equal to 1 counts as success and also starts a coin query; every
                // other value, 0 included, is reported as -5 with channelUrl as sub_msg.
                if (topUp == 1) {
                    MidasPayManager midas = MidasPayManager.getInstance(task.fragment.getActivity());
                    midas.startCoinQuery();
                }
                if (topUp == 1) {
                    // Success is reported as error_code 2, the same code the server returned to
                    // allow the purchase, with the localized top-up message.
                    String success = task.fragment.getStringSafe(R.string.top_up_suc);
                    String error = "{\"error_code\":2"
                            + ",\"msg\":\"" + success + "\"}";
                    task.handler.sendResult(task.view, task.opId, error);
                } else {
                    String failed = task.fragment.getStringSafe(R.string.top_up_failed);
                    String error = "{\"error_code\":-5"
                            + ",\"msg\":\"" + failed
                            + "\",\"sub_msg\":\"" + channelUrl + "\"}";
                    task.handler.sendResult(task.view, task.opId, error);
                }
            }
        }
    }
}
