/*
 * Wraps the Midas oversea payment SDK for coin purchases and tracks the user's coin balance. A
 * lazily created singleton initializes Midas with an openId taken from the current user, falling
 * back to "midasoversea". pay2 then builds either a product-specific request or an H5 mall
 * request. PayCallback moves each SDK result onto the main thread and maps it to a 1/2/3 status
 * for the listener; for specific products it also sends AppsFlyer tracking and uploads a purchase
 * record. Balance queries call fetchBalance either once (queryCoins) or in a retry loop on a
 * background thread (startCoinQuery), and results reach the main thread as net-client events 211
 * or 212.
 */
package com.tencent.wecomic.thirdparty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.tencent.midas.oversea.api.APMidasPayAPI;
import com.tencent.midas.oversea.api.IAPMidasNetCallBack;
import com.tencent.midas.oversea.api.IAPMidasPayCallBack;
import com.tencent.midas.oversea.api.IAPPayUpdateCallBack;
import com.tencent.midas.oversea.api.request.APMidasBaseRequest;
import com.tencent.midas.oversea.api.request.APMidasGameRequest;
import com.tencent.midas.oversea.api.request.APMidasGoodsRequest;
import com.tencent.midas.oversea.business.pay.MidasResponse;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.api.UserApi;
import com.tencent.wecomic.comic.data.ProductListResponse;
import com.tencent.wecomic.comic.data.ProductListResponse.Product;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.util2.AppUtils;

import app.config.IoUtils;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MidasPayManager {
    private static final String TAG = "TXMidas";

    /**
     * Set by doInit before the SDK answers. init3 uses it to skip repeat initialization unless
     * reinit is requested.
     */
    private boolean initialized;

    /**
     * 默认延时：1秒，2秒，4秒，8秒，15秒，30秒
     */
    private static final long[] retryDelays = new long[] { 1000, 2000, 4000, 8000, 15000, 30000, };
    /**
     * There is one attempt per delay, so startCoinQuery tries at most six times. If the coin count
     * never changes, it sleeps 1+2+4+8+15+30 = 60 seconds in total.
     */
    private static final int retryCount = retryDelays.length;

    /**
     * Bound to the application's main looper; balance results are posted through it so event
     * receivers run on the UI thread.
     */
    private Handler handler;
    private Context context;
    /**
     * Guarded by synchronized on this instance. It is true while the startCoinQuery thread runs,
     * so a second call returns without starting another loop.
     */
    private boolean querying;
    /**
     * Holds the last balance from a successful fetch, and -1 means none yet. The first successful
     * fetch in startCoinQuery therefore counts as a change and stops the loop, unless the server
     * itself returned -1.
     */
    private int lastCoins = -1;

    private static MidasPayManager mInstance = null;

    /**
     * One tier from queryFirstPurchase. num and sendNum come from the tier's num and send_num,
     * firstPurchase is the response-wide first_save_flag, and the optional ex_send entries fill
     * exSendName and exSendItems.
     */
    public static class FirstPurchaseItem {
        public int num;
        public int sendNum;
        public boolean firstPurchase;
        public String exSendName;
        public List<ExSendItem> exSendItems;

        public static class ExSendItem {
            public String name;
            public String url;
            public String count;

            public ExSendItem() {
            }
        }

        public FirstPurchaseItem() {
        }
    }

    public interface QueryCallback {
        void onQuerySuccess(List<FirstPurchaseItem> items, boolean firstPurchase);

        /**
         * 错误
         * @param error error message
         */
        void onQueryError(String error);
    }

    /**
     * Carries everything result handling needs from pay2: the specific-product flag, the product,
     * the activity, the listener, the original params and the request that was sent.
     */
    static class PayCallback implements IAPMidasPayCallBack {
        final MidasPayManager manager;
        final boolean specific;
        final Product product;
        final Activity activity;
        final PayResultListener listener;
        final HashMap params;
        final APMidasBaseRequest request;

        PayCallback(MidasPayManager manager, boolean specific, Product product, Activity activity, PayResultListener listener, HashMap params, APMidasBaseRequest request) {
            this.manager = manager;
            this.specific = specific;
            this.product = product;
            this.activity = activity;
            this.listener = listener;
            this.params = params;
            this.request = request;
        }

        @Override
        public void MidasPayCallBack(MidasResponse midasResponse) {
            // Posts the result to the main looper, so the listener, AppsFlyer tracking and the
            // net-client event in PayResultTask run on the UI thread whatever thread the SDK calls
            // from.
            new Handler(Looper.getMainLooper()).post(new PayResultTask(this, midasResponse));
        }

        @Override
        public void MidasPayNeedLogin() {
            Logger.info("TXMidas", "MidasPayNeedLogin");
        }

        /**
         * Maps the Midas result code to the listener status. Code 0 gives 1. In the
         * specific-product path -2001 gives 2. Any other code gives 3 and triggers fetchUserInfo.
         * Only specific-product payments are tracked with AppsFlyer and uploaded as purchase
         * records, whatever their result.
         */
        static class PayResultTask implements Runnable {
            final PayCallback callback;
            final MidasResponse response;

            PayResultTask(PayCallback callback, MidasResponse response) {
                this.callback = callback;
                this.response = response;
            }

            @Override
            public void run() {
                int payRet = response.getResultCode();
                String ret_msg = response.getResultMsg();

                if (Logger.enabled) {
                    Logger.info("TXMidas", "MidasPayCallBack(), result code = " + payRet + ", result msg = " + ret_msg);
                    Logger.info("TXMidas", "MidasPayCallBack(), midasResp = " + response.toString());
                }

                if (!callback.specific) {
                    if (payRet == 0) {
                        callback.listener.onPayResult(1, payRet, ret_msg);
                    } else {
                        //非特殊金额，走支付窗口,失败时都返回失败类型
                        callback.listener.onPayResult(3, payRet, ret_msg);

                        callback.manager.fetchUserInfo();
                    }
                } else {
                    if (payRet == 0) {
                        // report the payment order.
                        HashMap<String, Object> eventValues = new HashMap<>();
                        // Revenue is microPrice divided by 1,000,000 as a float; for example,
                        // 990000 gives 0.99.
                        eventValues.put(AFInAppEventParameterName.REVENUE, callback.product.microPrice / 1000000.0f);
                        eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, "Coins");
                        eventValues.put(AFInAppEventParameterName.CONTENT_ID, callback.product.productId);
                        eventValues.put(AFInAppEventParameterName.CURRENCY, callback.product.currency);
                        AppsFlyerLib.getInstance().trackEvent(callback.activity.getApplicationContext(), AFInAppEventType.PURCHASE, eventValues);
                        callback.listener.onPayResult(1, payRet, ret_msg);
                    } else {
                        if (payRet == -2001) {
                            callback.listener.onPayResult(2, payRet, ret_msg);
                        } else {
                            callback.listener.onPayResult(3, payRet, ret_msg);

                            callback.manager.fetchUserInfo();
                        }
                    }

                    //上报统计信息
                    HashMap<String, String> statMap = new HashMap<>();
                    // The md5 of a fresh random UUID gives each uploaded record its own buy
                    // number.
                    statMap.put("buy_no", IoUtils.md5(UUID.randomUUID().toString()));
                    statMap.put("openid", callback.manager.getOpenId());
                    statMap.put("product_id", callback.product.productId);
                    statMap.put("microprice", String.valueOf(callback.product.microPrice));
                    statMap.put("currency", callback.product.currency);
                    statMap.put("country", callback.product.country);
                    statMap.put("coins", String.valueOf(callback.product.coins));
                    // _given_coins comes from the params passed to pay2. String.valueOf turns a
                    // missing entry into the text "null".
                    statMap.put("present_coins", String.valueOf(callback.params.get("_given_coins")));
                    statMap.put("result_code", String.valueOf(payRet));
                    statMap.put("request", "{}");
                    statMap.put("response", response.toString());

                    // Sent for success, status 2 and failure alike; result_code tells them apart
                    // on the server.
                    callback.manager.uploadPurchaseRecord(statMap);
                }

                // Game requests cover every non-specific payment and specific products of type 1.
                // The event value is 1 when payRet is 0 and 2 otherwise.
                if (callback.request instanceof APMidasGameRequest) {
                    WeComicsApp.getInstance().getNetClient().sendEvent(363, payRet == 0? 1 : 2);
                }
            }
        }
    }

    /**
     * Falls back to the app instance when context is null, and keeps the application context so
     * the long-lived singleton holds no Activity. The SDK is switched to release with logging off
     * before any init.
     */
    private MidasPayManager(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = WeComicsApp.getInstance();
        }
        handler = new Handler(this.context.getMainLooper());
        APMidasPayAPI.singleton().setLogEnable(false);
        APMidasPayAPI.singleton().setEnv("release");
        APMidasPayAPI.singleton().setReleaseIDC("guigu");
    }

    /**
     * Default account id used when no user is logged in. init3 compares against this literal to
     * decide whether a logged-out reinit is needed.
     */
    private String openId = "midasoversea";
    /**
     * Returns the current user's openid, or "" when there is no user or the openid is empty. A
     * non-empty result is also stored in the openId field, which doInit and the H5 request read;
     * an empty result leaves the field unchanged.
     */
    final String getOpenId() {
        String openId = "";
        UserProfile userProfile = WeComicsApp.getInstance().getCurrentUser();
        if (userProfile != null) {
            openId = userProfile.openid;
        }
        if (!TextUtils.isEmpty(openId)) {
            this.openId = openId;
        }
        return openId;
    }

    @SuppressLint("CheckResult")
    final void fetchUserInfo() {
        String openId = getOpenId();
        if (!TextUtils.isEmpty(openId)) {
            return;// 如果前面的设置openid有效了，就不用retry走网络了
        }
        RetrofitManager.getInstance().createService(UserApi.class)
                .getUserInfo()
                .compose(SchedulerProviders.applySchedulers())
                .subscribe(response -> {
                    if (response.body() != null
                            && response.body().isSuccessful()) {
                        WeComicsApp.getInstance().getAccountManager().refreshUserInfo(response.body().data);
                    }
                }, throwable -> Logger.debug("TXMidas", "get user info error == " + throwable.getMessage()));
    }

    private void setOpenId(String openId) {
        // 防止传进来的值是无效的，如为空或者0长度等
        if (openId != null && openId.length() > 0) {
            this.openId = openId;
        }
    }

    /**
     * Run on the main thread through handler. It sends event 211 with the balance on success and
     * event 212 on failure, where the balance fields hold -1.
     */
    private static class CoinQueryTask implements Runnable {
        private boolean success;
        private CoinBalance result;

        CoinQueryTask(boolean success, CoinBalance result) {
            this.success = success;
            this.result = result;
        }

        @Override
        public void run() {
            if (success) {
                WeComicsApp.getInstance().getNetClient().sendEvent(211, result);
            } else {
                WeComicsApp.getInstance().getNetClient().sendEvent(212, result);
            }
        }
    }

    /**
     * Each successful fetch is compared with lastCoins, and the loop stops at the first
     * difference; otherwise it sleeps retryDelays[i] and tries again. For example, with lastCoins
     * 100 and fetches returning 100 and then 150, it sleeps 1 s, breaks on 150, stores 150 and
     * posts success.
     */
    public void startCoinQuery() {
        synchronized (this) {
            if (querying) {
                Logger.warn(TAG, "startQueryAsync(), there exists an querying process, add to callback list");
                return;
            }
            querying = true;
        }
        new Thread() {
            @Override
            public void run() {
                // balance keeps the latest successful fetch. temp is the last attempt and is
                // posted on failure, carrying -1 values when no fetch succeeded.
                CoinBalance balance = null;
                CoinBalance temp = null;
                for (int i = 0; i < retryCount; i++) {
                    temp = new CoinBalance();
                    temp.extraTag = "QueryCoinsAsync";
                    if (fetchBalance(temp)) {
                        balance = temp;
                        if (temp.coins != lastCoins) {
                            lastCoins = temp.coins;
                            Logger.info(TAG, "Coins changed, break query loop");
                            break;
                        }
                        Logger.info(TAG, "Coins unchanged, continue querying...delay " + retryDelays[i] + " ms");
                    }
                    // Also sleeps after a failed fetch, so failures are retried on the same
                    // schedule as unchanged results.
                    try {
                        Thread.sleep(retryDelays[i]);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Posting the result and clearing querying under the same lock that startCoinQuery
                // checks means a new loop can start only once this result is queued.
                synchronized (MidasPayManager.this) {
                    handler.post(new CoinQueryTask(balance != null, balance != null ? balance : temp));
                    MidasPayManager.this.querying = false;
                }
            }
        }.start();
    }

    /**
     * Lazily creates the single instance; only the context given on the first call is used.
     */
    public static MidasPayManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MidasPayManager(context);
        }
        return mInstance;
    }
    /**
     * Same as init3 with no callback to notify.
     */
    public void init4(Activity activity, boolean reinit){
        init3(activity,null,reinit);
    }
    /**
     * Returns early when already initialized and reinit is false, or when the activity is no
     * longer alive. On the first call it uses the user's openid when logged in, else the current
     * field value. On reinit, Midas is initialized again only if the account changed (logged out
     * with a non-default openId, or a different non-empty openid) or a callback is waiting.
     */
    public void init3(Activity activity, InitCallback callback, boolean reinit) {
        if ((initialized && !reinit) || !AppUtils.isActivityAlive(activity)) {
            return;
        }

        UserProfile userProfile = WeComicsApp.getInstance().getCurrentUser();
        if (!initialized) {
            if (userProfile != null) {
                setOpenId(userProfile.openid);
            }
            doInit(activity, callback);
        } else if (reinit) {
            if (userProfile == null && !"midasoversea".equals(openId)) {
                setOpenId("midasoversea");
                doInit(activity, callback);
            } else if (userProfile != null && !TextUtils.isEmpty(userProfile.openid) && !userProfile.openid.equals(openId)) {
                setOpenId(userProfile.openid);
                doInit(activity, callback);
            } else if (callback != null) {
                doInit(activity, callback);
            }
        }
    }

    /**
     * initialized is set before the SDK answers, so init3 does not retry a failed init unless
     * reinit is passed.
     */
    private void doInit(Activity activity, final InitCallback callback) {
        Logger.info(TAG, "Midas init...");

        // 标记已调用初始化
        initialized = true;

        APMidasBaseRequest request = new APMidasGameRequest();
        request.offerId = "YOUR_MIDAS_OFFER_ID";
        request.openId = openId;
        Logger.info(TAG, "OpenID=" + request.openId);
        request.zoneId = "1";
        request.goodsZoneId = "";
        request.openKey = "openkey";
        request.pf = "wechat_abroad_wx-2001-android-2011";
        request.pfKey = "pfKey";
        request.sessionId = "hy_gameid";
        request.sessionType = "st_dummy";

        // Held weakly so a pending SDK init does not keep the caller alive. Nothing is notified if
        // the callback has been collected or ret_code is not 0.
        final WeakReference<InitCallback> callbackRef = new WeakReference<>(callback);
        APMidasPayAPI.singleton().init(activity, request, new IAPPayUpdateCallBack() {
            @Override
            public void onUpdate(int ret_code, String ret_msg) {
                Logger.info(TAG, String.format(Locale.US, "Midas init, onUpdate() called," + " (%d, '%s')", ret_code, ret_msg));

                if (ret_code == 0 && callbackRef.get() != null) {
                    callbackRef.get().onInitFinished();
                }
            }
        });
    }

    /**
     * Returns -1 until a balance fetch has succeeded.
     */
    public int getLastCoins() {
        return lastCoins;
    }

    public interface InitCallback {
        void onInitFinished();
    }

    public interface PayResultListener {
        /**
         * @param payStatus
         * 		1：支付成功 2：支付取消 3：支付失败
         */
        void onPayResult(int payStatus, int ret, String resultStr);
    }

    /**
     * params must hold "_is_specific_p" as a Boolean; when it is true, "_specific_p" supplies the
     * Product. A specific product uses the "gwallet" channel with productid, country and currency
     * from the product, and type 1 selects a game request while other types select a goods
     * request. Otherwise an "h5_mall" game request is built with the openId and the current user's
     * nickname in extras.
     */
    public void pay2(final Activity activity, final HashMap<String, Object> params, final PayResultListener listener) {
        Logger.info(TAG, "Midas pay...");
        APMidasBaseRequest request;
        final ProductListResponse.Product product;
        final boolean specificProduct = (boolean) params.get("_is_specific_p");
        if (specificProduct) {
            product = (Product) params.get("_specific_p");
            if (product.type == 1) {
                request = new APMidasGameRequest();
            } else {
                request = new APMidasGoodsRequest();
            }
            request.offerId = "YOUR_MIDAS_OFFER_ID";
            request.openId = getOpenId();
            request.zoneId = "1";
            request.goodsZoneId = "";
            request.openKey = "openkey";
            ((APMidasBaseRequest.APMidasMPInfo) request.mpInfo).productid = product.productId;
            ((APMidasBaseRequest.APMidasMPInfo) request.mpInfo).payChannel = "gwallet";
            request.country = product.country;
            request.currency_type = product.currency;
            request.pf = "wechat_abroad_wx-2001-android-2011";
            request.pfKey = "pfKey";
            request.sessionId = "hy_gameid";
            request.sessionType = "st_dummy";
            request.reserv = "wecomics";
        } else {
            product = null;
            request = new APMidasGameRequest();
            request.offerId = "YOUR_MIDAS_H5_OFFER_ID";
            request.openId = getOpenId();
            ((APMidasBaseRequest.APMidasMPInfo) request.mpInfo).payChannel = "h5_mall";
            UserProfile profile = WeComicsApp.getInstance().getCurrentUser();
            // Reads the openId field, which the getOpenId call above refreshes whenever the user
            // has a non-empty openid.
            request.extras = String.format("charac_id=%s&charac_name=%s",openId, profile.nickname);
            request.country = "";
        }

        APMidasPayAPI.singleton().pay(activity, request, new PayCallback(this, specificProduct, product, activity, listener, params, request));
    }

    /**
     * Runs on the shared executor so the main-thread PayResultTask is not blocked by the HTTP
     * call; the response is only logged.
     */
    private void uploadPurchaseRecord(HashMap<String, String> params) {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Pay/coinsbuy/record");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                builder.setParams(params);
                HttpCall call = builder.build();

                Object resp = new ResponseParser(call.execute2()).parse();

                if (resp instanceof String) {
                    String sResponse = (String) resp;
                    if (Logger.enabled) {
                        Logger.info(TAG, "Resp(v1/Pay/coinsbuy/record) = " + sResponse);
                    }
                }
            }
        });
    }

    /**
     * Calls the Midas net action "mp" and parses the utp_mpinfo tiers inside mp_info.
     * onQuerySuccess is called only when at least one tier was added. A non-zero ret, missing
     * fields or an empty array lead to onQueryError(null), and SDK errors pass the SDK's message.
     */
    public void queryFirstPurchase(QueryCallback callback) {
        Logger.info(TAG, "Midas queryGivenInfo...");
        APMidasPayAPI.singleton().net("mp", new IAPMidasNetCallBack() {
            @Override
            public void MidasNetFinish(String action, String rsp) {
                Logger.info(TAG, "MidasNetFinish: " + rsp);
                int ret = -1;
                boolean firstPurchase = false;
                List<FirstPurchaseItem> items = null;
                try {
                    JSONObject joIn = new JSONObject(rsp);
                    ret = joIn.optInt("ret", -1);
                    firstPurchase = joIn.optInt("first_save_flag") == 1;

                    if (ret == 0) {
                        JSONObject joMP = joIn.optJSONObject("mp_info");

                        if (joMP != null) {
                            JSONArray array = joMP.optJSONArray("utp_mpinfo");

                            if (array != null) {
                                final int count = array.length();

                                for (int i = 0; i < count; i++) {
                                    // Created lazily, so an empty array leaves items null and
                                    // reports an error rather than an empty success.
                                    if (items == null) {
                                        items = new ArrayList<>(count);
                                    }

                                    FirstPurchaseItem item = new FirstPurchaseItem();

                                    JSONObject jo = array.getJSONObject(i);
                                    // getInt throws when num or send_num is missing, which ends
                                    // parsing. Tiers already added are still returned through
                                    // onQuerySuccess.
                                    item.num = jo.getInt("num");
                                    item.sendNum = jo.getInt("send_num");
                                    jo.optString("send_ext");
                                    item.firstPurchase = firstPurchase;

                                    JSONArray parray = jo.optJSONArray("ex_send");

                                    if (parray != null && parray.length() > 0) {
                                        // exSendName is the first entry's name, while exSendItems
                                        // keeps every entry, including that first one.
                                        item.exSendName = parray.getJSONObject(0).optString("name");
                                        item.exSendItems = new ArrayList<>();

                                        for (int j = 0; j < parray.length(); j++) {
                                            FirstPurchaseItem.ExSendItem exp = new FirstPurchaseItem.ExSendItem();

                                            exp.name = parray.getJSONObject(j).optString("name");
                                            exp.url = parray.getJSONObject(j).optString("url");
                                            exp.count = parray.getJSONObject(j).optString("num");

                                            item.exSendItems.add(exp);
                                        }
                                    }

                                    items.add(item);
                                }

                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                Log.i("wcy", "firstPurchase:" + firstPurchase + " item:" + items);

                if (items != null) {
                    callback.onQuerySuccess(items, firstPurchase);
                } else {
                    callback.onQueryError(null);
                }
            }

            @Override
            public void MidasNetError(String action, int err, String rsp) {
                if (Logger.enabled) {
                    Logger.info(TAG, "MidasNetError: reqType=" + action + ", resultCode=" + err + ", resultMsg=" + rsp);
                }
                callback.onQueryError(rsp);
            }

            @Override
            public void MidasNetStop(String action) {
                if (Logger.enabled) {
                    Logger.info(TAG, "MidasNetStop: reqType=" + action);
                }
                callback.onQueryError(null);
            }
        });
    }

    /**
     * Makes a blocking HTTP fetch on the calling thread, which Android does not allow on the main
     * thread. The tag QueryCoinsAsync is reserved for startCoinQuery and rejected here. The result
     * is posted exactly once, success or not, and lastCoins is updated only on success.
     */
    public void queryCoins(String tag) {
        if ("QueryCoinsAsync".equals(tag)) {
            throw new IllegalArgumentException("TXMidasWrapper.DEFAULT_ASYNC_QUERY_EXTRA is reserved");
        }
        CoinBalance balance = new CoinBalance();
        balance.extraTag = tag;
        boolean success = fetchBalance(balance);
        if (success) {
            lastCoins = balance.coins;
        }
        handler.post(new CoinQueryTask(success, balance));
    }

    /**
     * Returns true with all fields 0 for a logged-out user, or with balance, point and
     * lastThreeDayPoint mapped to coins, giftCoins and bonusCoins when the reply parses with
     * errorCode 2. Any other reply sets all three to -1 and returns false.
     */
    private boolean fetchBalance(CoinBalance balance) {
        UserProfile userProfile = WeComicsApp.getInstance().getCurrentUser();
        if (userProfile == null) {
            balance.coins = 0;
            balance.giftCoins = 0;
            balance.bonusCoins = 0;
            return true;
        }

        RequestBuilder builder = new RequestBuilder();
        builder.setUrl("v1/Pay/android/getBalance");
        builder.setHeaders(CommonHeaders.getInstance());
        builder.putAttribute("_id", 12);
        HttpCall call = builder.build();
        Object resp = new ResponseParser(call.execute2()).parse();
        if (resp instanceof String) {
            String strResp = (String) resp;
            Logger.debug(TAG, "===>coin 余额查询结果返回：" + strResp);
            com.tencent.wecomic.comic.data.CoinBalance response = ServerResponse.fromJson2(strResp, com.tencent.wecomic.comic.data.CoinBalance.class);
            if (response != null && response.errorCode == 2) {
                balance.coins = response.balance;
                balance.giftCoins = response.point;
                balance.bonusCoins = response.lastThreeDayPoint;
                return true;
            }
        }

        balance.coins = -1;
        balance.giftCoins = -1;
        balance.bonusCoins = -1;
        return false;
    }

    // 金币余额查询结果，查询失败时各值为 -1
    public static class CoinBalance {
        public int coins;
        public int giftCoins;
        public int bonusCoins;
        /**
         * Echoes the caller's tag, or QueryCoinsAsync from startCoinQuery, so receivers of events
         * 211 and 212 can tell which query produced the result.
         */
        public String extraTag;

        /**
         * Private, so balances are created only inside this manager.
         */
        private CoinBalance() {

        }
    }
}
