/*
 * Runs one Google Play in-app purchase or subscription through an IabHelper and reports each stage
 * upward by posting Message objects to the inherited UIHandler. init sets the product id and type
 * from the request and starts helper setup. prePay queries inventory, and the query callback
 * stores the matching SkuDetails. pay launches the purchase flow with a developer payload, which
 * for subscriptions is built from those stored details. The purchase callback keeps the Purchase,
 * which postPay consumes for one-time items. The fields mType, productid, skuDetails and mPurchase
 * carry state between these steps, and every step logs a result and an MTimer duration to
 * APDataReportManager.
 */
package com.tencent.midas.oversea.business.payhub.gwallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.midas.comm.APLog;
import com.tencent.midas.oversea.business.pay.APPayBaseChannel;
import com.tencent.midas.oversea.comm.APBase64;
import com.tencent.midas.oversea.comm.APCommMethod;
import com.tencent.midas.oversea.comm.APDataReportManager;
import com.tencent.midas.oversea.comm.APTools;
import com.tencent.midas.oversea.comm.GlobalData;
import com.tencent.midas.oversea.comm.MTimer;
import com.tencent.midas.oversea.data.APPayInfo;
import com.tencent.midas.oversea.data.APPayReceipt;
import com.tencent.midas.oversea.newapi.APMidasPayNewAPI;
import com.tencent.midas.oversea.newapi.params.BillingFlowParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for helper setup, inventory query, purchase and consume, so each async
 * helper step calls back into the matching on… method below.
 */
public class APPay extends APPayBaseChannel implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {

    public static final String TAG = "APPay";

    /**
     * Created in init and set to null in dispose; prePay, pay, postPay and handleActivityResult
     * all go through it.
     */
    private IabHelper mHelper;
    /**
     * 当前购买
     */
    private Purchase mPurchase;

    /**
     * Null until onQueryInventoryFinished finds the requested SKU; createDeveloperPayLoad reads it
     * to add subscription price fields.
     */
    private SkuDetails skuDetails = null;
    /**
     * Either "subs" or "inapp"; it picks the purchase flow, the inventory list, the payload
     * producttype and whether postPay consumes. After a successful purchase it is replaced by the
     * purchase's own item type.
     */
    private String mType = "inapp";
    /**
     * Overwritten in init from the request; true selects the subscription path.
     */
    private boolean isAutoPay = true;

    private String productid = "";
    /**
     * Taken from the request in init and used only as a label in the data reports.
     */
    private String midasType = "";

    /**
     * Builds a query-string payload that is sent with the purchase and read back later in
     * onQueryInventoryFinished. For a one-time item it gives
     * "billno=B&openid=O&session_id=S&version=4.3.10&env=E&producttype=0". Values are appended
     * without URL-encoding.
     */
    private String createDeveloperPayLoad() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("billno=" + mModel.getBillNo());
        stringBuilder.append("&openid=" + GlobalData.singleton().openID);
        stringBuilder.append("&session_id=" + GlobalData.singleton().sessionID);
        stringBuilder.append("&version=4.3.10");
        stringBuilder.append("&env=" + GlobalData.singleton().env);

        // Subscription example with details already queried: intro micros 990000, 1 cycle, price
        // micros 4990000, currency USD. This appends
        // "&producttype=2&introductor_amt=990000&introductor_currency=USD&introductor_times=1&normal_amt=4990000&normal_currency=USD".
        // If prePay has not stored skuDetails, only producttype=2 is added.
        if ("subs".equals(mType)) {
            stringBuilder.append("&producttype="+"2");
            //订阅商品，拼凑取商品的相关信息
            if (skuDetails != null) {
                //订阅促销价信息
                if (skuDetails.getIntroductoryPriceAmountMicros() != 0) {
                    // A zero value means no introductory price, so the field and its currency are
                    // both left out.
                    stringBuilder.append("&introductor_amt=" + skuDetails.getIntroductoryPriceAmountMicros());
                    if (!TextUtils.isEmpty(skuDetails.getPriceCurrencyCode())) {
                        stringBuilder.append("&introductor_currency=" + skuDetails.getPriceCurrencyCode());
                    }
                }

                //促销周期
                if (skuDetails.getIntroductoryPriceCycles() != 0) {
                    stringBuilder.append("&introductor_times=" + skuDetails.getIntroductoryPriceCycles());
                }

                //原价
                if (skuDetails.getPriceAmountMicros() != 0) {
                    stringBuilder.append("&normal_amt=" + skuDetails.getPriceAmountMicros());
                }

                if (!TextUtils.isEmpty(skuDetails.getPriceCurrencyCode())) {
                    stringBuilder.append("&normal_currency=" + skuDetails.getPriceCurrencyCode());
                }
            }
        } else {
            stringBuilder.append("&producttype="+"0");
        }

        APLog.i(TAG, "developerpayload: " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * 错误信息
     */
    private String gwErrMsg(IabResult result) {
        // Starts empty so response codes not handled below add nothing to the message.
        String sError = "";
        // Returns the helper's message followed by a localized hint. For code 3, the "unavailable
        // on device" wording picks the device hint and any other wording picks the account hint.
        // For -1002, a hint is added only when the text names null data. For 7, the item-owned
        // hint is added.
        switch (result.getResponse()) {
            case 3:
                //返回3表示兼容性问题
                if (result.mMessage.contains("unavailable on device")) {
                    //不支持虚拟购买
                    sError = APCommMethod.getStringId(mView.getActivity(), "unipay_gw_pay_error_device");
                } else {
                    sError = APCommMethod.getStringId(mView.getActivity(), "unipay_gw_pay_error_account");
                }
                break;
            case -1002: //谷歌返回数据为空
                if (result.mMessage.contains("Null data in IAB result")){
                    sError = APCommMethod.getStringId(mView.getActivity(), "unipay_gw_pay_error_null_data");
                }
                break;
            case 7: //已拥有该物品

                sError = APCommMethod.getStringId(mView.getActivity(), "unipay_gw_pay_error_item_owned");
                break;
        }
        // For example, response 2 gives just result.mMessage, because no case here adds a hint.
        return result.mMessage + sError;
    }

    /**
     * 错误代码
     */
    private int gwUnifyErrCode(IabResult result) {
        APLog.i(TAG, "unifyGWErrCode(),gw origin error code: " + result.getResponse());
        // Default returned for every response code not matched by a case.
        int iRet = -2000;
        switch (result.getResponse()) {
            case -1005:
                iRet = -2001;
                break;
            case 1: // 1 表示用户取消(user canceled)
                iRet = -2001;
                break;
            case 2: // 2
                // 表示网络连接丢失(network connection is down)
                iRet = -2002;
                break;
            case 3: // 3 表示
                // Billing
                // API
                // 版本不受所请求类型的支持(billing API version is not supported for the type
                // requested)
                if (result.mMessage.contains("unavailable on device")) {
                    //不支持虚拟购买
                    iRet = -2003;
                } else {
                    //用户账号不支持海外支付
                    iRet = -2004;
                }
                break;
            case 4: // 4
                // 表示请求的商品不可以购买(requested product is not available for purchase)
                iRet = -2005;
                break;
            case 5: // 5
                // 表示向
                // API
                // 提供的参数无效。此错误也可能说明应用未在
                // Google
                // Play
                // 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限
                iRet = -2006;
                break;
            case 6: // 6 表示 API 操作期间发生致命错误
                iRet = -2007;
                break;
            case 7: // 7 表示已拥有该物品
                iRet = -2008;
                break;
            case 8: // 8 表示由于未拥有该商品，消耗失败
                iRet = -2009;
                break;
            case 9:
                iRet = -2010;
                break;
            case -1002:
                iRet = -2011;
                break;
        }
        return iRet;
    }

    /**
     * Records a stage outcome under "sdk.oversea.gw.result". The current mType and midasType are
     * added so reports can be split by product kind.
     */
    private void reportResult(String stateName, String resultStr) {
        APDataReportManager.instance().insertData(
                "sdk.oversea.gw.result",
                "name=" + stateName + "&result=" + resultStr + "&productType=" + mType + "&midasType=" + midasType);
    }

    /**
     * Records a stage duration, usually read from the MTimer key of that stage, under
     * "sdk.oversea.gw.time".
     */
    private void reportTime(String stateName, long ts) {
        APDataReportManager
                .instance()
                .insertData(
                        "sdk.oversea.gw.time",
                        "name="
                                + stateName
                                + "&times="
                                + ts
                                + "&productType="
                                + mType
                                + "&midasType="
                                + midasType);
    }

    @Override
    protected boolean isSdkProvide(){
        return true;
    }

    @Override
    protected boolean needShowSucc(){
        return false;
    }

    /**
     * Only called in a test environment. It writes a log line explaining a failed response code,
     * and unlisted codes produce no output.
     */
    private void showSandboxErrTips(int iResp,String errMsg){
        switch (iResp) {
            case 0: // 0 表示成功(success)
                break;
            case 1: // 1 表示用户取消(user canceled)
                APLog.e(TAG, errMsg+"\n原因：用户按下了返回键或取消了对话框\n");
                break;
            case 2: // 2
                // 表示网络连接丢失(network connection is down)
                APLog.e(TAG, errMsg+"\n原因：网络连接丢失\n");
                break;
            case 3: // 3 表示
                // Billing
                // API
                // 版本不受所请求类型的支持(billing API version is not supported for the type
                // requested)
                APLog.e(TAG, errMsg+"\n原因：Billing API 版本不受所请求类型的支持\n");
                break;
            case 4: // 4
                // 表示请求的商品不可以购买(requested product is not available for purchase)
                APLog.e(TAG, errMsg+"\n原因：请求的商品不可以购买\n");
                break;
            case 5: // 5
                // 表示向
                // API
                // 提供的参数无效。此错误也可能说明应用未在
                // Google
                // Play
                // 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限
                APLog.e(TAG, errMsg+"\n原因：向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，" +
                        "或者在清单中没有所需的权限\n");
                break;
            case 6: // 6 表示 API 操作期间发生致命错误
                APLog.e(TAG, errMsg+"\n原因：API操作期间发生致命错误\n");
                break;
            case 7: // 7 表示已拥有该物品
                APLog.e(TAG, errMsg+"\n原因：\n" +
                        "已拥有该物品，可能是上次购买该物品后发货失败导致\n" +
                        "解决：\n" +
                        "1、先退出应用重新登录，再重试\n" +
                        "2、不行再清除google play store缓存重试");
                break;
            case 8: // 8 表示由于未拥有该商品，消耗失败
                APLog.e(TAG, errMsg+"\n原因：由于未拥有该商品，消耗失败\n");
                break;
            case -1002:
                // -1002 原因是google play返回错误信息
                // 解决：设置中开启google play store的系统弹窗权限，小米默认未开启
                APLog.e(TAG, errMsg + "\n原因：\n" +
                        "google play返回错误内容，可能手机未开启系统弹框权限，小米默认未开启\n" +
                        "解决：\n" +
                        "设置中开启google play store的系统弹窗权限，再重试");
                break;
        }
    }

    /**
     * Every stage outcome passes through here, and the message is dropped without any notice when
     * UIHandler is null.
     */
    private void sendMesUIH(int what, int arg1, Object obj) {
        if (UIHandler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            msg.obj = obj;
            UIHandler.sendMessage(msg);
        }
    }

    /**
     * First step of the flow: it reads the request, chooses subs or inapp, and starts async setup,
     * which finishes in onIabSetupFinished.
     */
    @Override
    public void init() {
        BillingFlowParams request = mModel.getRequest();
        productid = request.getProductID();
        isAutoPay = request.isAutoPay();
        midasType = request.getType();
        // Every other branch on the product kind reads this value, so init must run before prePay,
        // pay or postPay.
        mType = isAutoPay ? "subs" : "inapp";
        APLog.i(TAG, "gw productId:" + productid + " productType: " +mType);

        mHelper = new IabHelper(mView.getActivity());
        mHelper.enableDebugLogging(APMidasPayNewAPI.singleton().isLogEnable());

        // Started before startSetup so that the duration read in onIabSetupFinished covers the
        // whole setup.
        MTimer.start("gw_init");
        mHelper.startSetup(this);
    }

    /**
     * Needs a non-null payInfo with a non-empty channel_key. Without these it posts 3031 with the
     * generic error text and returns before any purchase flow starts.
     */
    @Override
    public void pay(Activity activity, JSONObject payInfo) {
        if (null == payInfo) {
            String pay_error = APCommMethod.getStringId(activity, "unipay_pay_error_tip");
            sendMesUIH(3031, 0, pay_error);
            reportResult("payerr", "pay info is null");
            return;
        }
        if (TextUtils.isEmpty(payInfo.optString("channel_key"))) {
            String pay_error = APCommMethod.getStringId(activity, "unipay_pay_error_tip");
            sendMesUIH(3031, 0, pay_error);
            reportResult("payerr", "public key is empty");
            return;
        }
        try {
            // gw_pay is stopped in onIabPurchaseFinished, and gw_showdialog is read there as well.
            MTimer.start("gw_pay");
            MTimer.start("gw_showdialog");

            // Both flows take the payload from createDeveloperPayLoad and the current openID. The
            // subscription payload is complete only if prePay has already stored skuDetails.
            if ("subs".equals(mType)){
                //直接唤起google play的订阅购买流程
                mHelper.launchSubscriptionPurchaseFlow(activity, productid, 10001, this, createDeveloperPayLoad(), GlobalData.singleton().openID);
            } else{
                mHelper.launchPurchaseFlow(activity, productid, 10001, this, createDeveloperPayLoad(), GlobalData.singleton().openID);
            }
        } catch (Exception e) {
            String pay_error = APCommMethod.getStringId(activity, "unipay_pay_error_tip");
            sendMesUIH(3031, 0, pay_error);
            reportResult("payerr", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Receives the outcome of startSetup. On failure it posts 3020 with the unified code in arg1
     * and the combined message as obj.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        MTimer.stop("gw_init");
        if (!result.isSuccess()) {
            //  通知上游init失败
            sendMesUIH(3020, gwUnifyErrCode(result), gwErrMsg(result));
            reportResult("initerr", result.getMessage());
            reportTime("initerr", MTimer.duration("gw_init"));
        } else {
            //  通知上游已init成功
            sendMesUIH(3019, 0, null);
            reportResult("initsucc", "");
            reportTime("initsucc", MTimer.duration("gw_init"));
        }
    }

    /**
     * Refuses to run before setup has finished and posts 3022. Otherwise it queries purchases and
     * details for only the requested product.
     */
    @Override
    public void prePay() {
        if (mHelper == null || !mHelper.mSetupDone) {
            String pay_error = APCommMethod.getStringId(mView.getActivity(), "unipay_pay_error_tip");
            sendMesUIH(3022, 0, pay_error);
            reportResult("prepayerr", pay_error);
            return;
        }
        ArrayList<String> additionalSkuList = null;
        ArrayList<String> additionalSkuListSubs = null;

        // Exactly one of the two lists is non-null, so only the matching product kind is queried
        // for details.
        if ("subs".equals(mType)) {
            additionalSkuListSubs = new ArrayList<String>();
            additionalSkuListSubs.add(productid);
        } else {
            additionalSkuList = new ArrayList<String>();
            additionalSkuList.add(productid);
        }
        try {
            MTimer.start("gw_prepay");
            mHelper.queryInventoryAsync(true, additionalSkuList, additionalSkuListSubs, this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            String pay_error = APCommMethod.getStringId(mView.getActivity(), "unipay_pay_error_tip");
            sendMesUIH(3022, 0, pay_error);
            reportResult("prepayerr", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Subscriptions are not consumed and report success at once. One-time items are consumed using
     * the mPurchase stored by onIabPurchaseFinished, so a successful purchase must come first.
     */
    @Override
    public void postPay() {
        if("subs".equals(mType)){
            //订阅商品，直接返回成功
            sendMesUIH(3028, 0, null);
            reportResult("consumesucc", "");
        }else{
            try {
                MTimer.start("gw_postpay");
                mHelper.consumeAsync(mPurchase, this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                sendMesUIH(3029, 0, "postpay exception.");
                reportResult("consumeerr", e.getMessage());
            }
        }
    }

    /**
     * Passes the activity result to the helper so it can complete the purchase flow and call
     * onIabPurchaseFinished. With no helper it returns true, so the result counts as handled.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        reportResult("IabHelperNull", "");
        return true;
    }

    /**
     * Calls the base cleanup first, then releases the helper and clears purchase and SKU state, so
     * a later run starts from init again.
     */
    @Override
    public void dispose() {
        super.dispose();
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                APLogHelper.logException("sdk.oversea.gw.exception.dispose",e);
            }
            mHelper = null;
        }
        mPurchase = null;
        skuDetails = null;
    }

    @Override
    protected String getProductType() {
        return mType;
    }

    /**
     * Ends prePay. It rejects a subscription the user already owns, and otherwise posts 3021 with
     * the price of the requested SKU, or 3022 if that SKU is missing.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        MTimer.stop("gw_prepay");
        // A failed query still posts 3021, the same code as success, with placeholder currency
        // "default" and zero amounts instead of real prices.
        if (!result.isSuccess()) {
            long durTime = MTimer.duration("gw_prepay");
            APPayInfo payInfo = new APPayInfo();
            payInfo.currency = "default";
            payInfo.amount = "0.0";
            payInfo.ext = "0.0";
            sendMesUIH(3021, 0, payInfo);
            reportResult("prepayerr", result.reportStr());
            reportTime("prepaysucc", durTime);
            return;
        }
        //对订阅商品做特殊处理
        //查询用户是否已经拥有该订阅商品
        if("subs".equals(mType) && inventory.mPurchaseMap.size() >0){
            Iterator it = inventory.mPurchaseMap.keySet().iterator();
            while(it.hasNext()){
                Purchase purchase_s = inventory.mPurchaseMap.get(it.next());
                if(productid.equals(purchase_s.getSku())){//当前该商品已拥有
                    int errcode = -2012;
                    String errmsg = "";
                    try{
                        String developerPayload = purchase_s.getDeveloperPayload();
                        // The payload is the query string built by createDeveloperPayLoad, so its
                        // openid key is compared here. An empty payload or a parse exception
                        // leaves the code at -2012 with an empty message.
                        if(!TextUtils.isEmpty(developerPayload)){
                            HashMap<String,String> params = APTools.kv2Map(developerPayload);
                            if(!GlobalData.singleton().openID.equals(params.get("openid"))){
                                //当前订阅商品openid和入参openid不一致
                                errcode = -2013;
                                errmsg = APCommMethod.getStringId(mView.getActivity(), "unipay_error_sub_owned_diffuser");
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    sendMesUIH(3031, errcode, errmsg);
                    reportResult("prepayerr", "SubValidErr_" + errcode);
                    reportTime("prepayerr", MTimer.duration("gw_prepay"));
                    return;
                }
            }
        }
        // Stores the matching SkuDetails for later use by createDeveloperPayLoad. For price micros
        // 4990000, ext becomes "4990000" and amount is the URL-encoded display price.
        if (inventory.mSkuMap.size() > 0) {
            try {
                Iterator it = inventory.mSkuMap.keySet().iterator();
                while(it.hasNext()){
                    SkuDetails skuDetails_s = inventory.mSkuMap.get(it.next());
                    if (productid.equals(skuDetails_s.getSku())) { //查询到需要购买的商品
                        skuDetails = skuDetails_s;
                        APLog.i(TAG, skuDetails_s.toString());
                        long durTime = MTimer.duration("gw_prepay");
                        APPayInfo payInfo = new APPayInfo();
                        payInfo.currency = skuDetails.getPriceCurrencyCode();
                        payInfo.amount = APTools.urlEncode(skuDetails.getPrice(), 1);
                        payInfo.ext = APTools.urlEncode(String.valueOf(skuDetails.getPriceAmountMicros()), 1);

                        sendMesUIH(3021, 0, payInfo);
                        reportResult("prepaysucc", "");
                        reportTime("prepaysucc", durTime);
                        return;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //一个商品信息都没查到

        String pay_no_goods = APCommMethod.getStringId(mView.getActivity(), "unipay_pay_no_goods");
        sendMesUIH(3022, -2014, pay_no_goods);

        reportResult("prepayerr", pay_no_goods);
        reportTime("prepayerr", MTimer.duration("gw_prepay"));
    }

    /**
     * Called by the helper after handleActivityResult. Cancellations, codes 1 and -1005, post 3017
     * with -2001. Other failures post 3031 with the unified code. Success posts 3030 with a
     * receipt.
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        MTimer.stop("gw_pay");
        if (result.isFailure()) {
            int iResp = result.getResponse();
            if(APTools.isTestEnv()){
                showSandboxErrTips(iResp,result.getMessage());
            }
            // Code -1005 is handled like a user cancel, the same pairing used in gwUnifyErrCode.
            if (iResp == 1 || iResp == -1005) {
                //中断流程
                sendMesUIH(3017, -2001, result.mMessage);
            } else {
                int errCode = gwUnifyErrCode(result);
                String errMessage = gwErrMsg(result);
                sendMesUIH(3031, errCode, errMessage);
            }
            reportResult("payerr", result.reportStr());
            reportTime("payerr", MTimer.duration("gw_pay"));
        } else {
            // Kept for postPay, which consumes it, and for addChannelExtra, which reads its order
            // id.
            mPurchase = info;
            // From here on, postPay and getProductType follow the type recorded on the purchase,
            // not the one chosen in init.
            mType = mPurchase.getItemType();
            //拼凑一个mReceipt再抛给上游继续处理流程
            APPayReceipt receipt = new APPayReceipt();

            String signature = mPurchase.getSignature();
            // The purchase JSON is Base64-encoded as-is and sent with its signature, so the
            // signature still matches the encoded bytes.
            String base64Content = APBase64.encode(mPurchase.getOriginalJson().getBytes());
            receipt.receipt = base64Content;
            receipt.receipt_sig = signature;
            receipt.sku = mPurchase.getSku();
            sendMesUIH(3030, 0, receipt);
            APLog.i(TAG, "purchase info: " + mPurchase.toString());
            reportResult("paysucc", "");
            reportTime("paysucc", MTimer.duration("gw_pay"));
        }
        // Both dialog timings are reported after either outcome.
        reportTime("gw_first_screen_showdialog", MTimer.duration("gw_first_screen_showdialog"));
        reportTime("gw_showdialog", MTimer.duration("gw_showdialog"));
    }

    /**
     * Ends postPay for one-time items. Success posts 3028 with the purchase JSON, and failure
     * posts 3029 with the combined error message.
     */
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        MTimer.stop("gw_postpay");
        if (result.isSuccess()) {
            //  consume成功，通知已发货成功
            sendMesUIH(3028, 0, purchase.getOriginalJson());
            reportResult("consumesucc", "");
            reportTime("consumesucc", MTimer.duration("gw_postpay"));

        } else {
            // consume失败，通知需要重发货
            sendMesUIH(3029, 0, gwErrMsg(result));
            reportResult("consumeerr", result.getMessage());
            reportTime("consumeerr", MTimer.duration("gw_postpay"));
        }
    }

    /**
     * Adds purchase details to the parameters sent upstream, creating the object if given null. A
     * JSONException is logged, and the object is returned with any keys already added before the
     * error.
     */
    @Override
    protected JSONObject addChannelExtra(JSONObject param) {
        if (param == null) {
            param = new JSONObject();
        }
        try {
            // The order id is added only after a successful purchase has set mPurchase and only if
            // the id is non-empty.
            if(null != mPurchase && !TextUtils.isEmpty(mPurchase.mOrderId)){
                param.put("gwalletOrderId", mPurchase.mOrderId);
            }
            String providerResult = mModel.getProvideSdkRet();
            if (!TextUtils.isEmpty(providerResult)) {
                JSONObject providerResultObject = new JSONObject(providerResult);
                // The provider result must be a JSON object. When it holds a "gw_subscription"
                // object, that object's text is Base64-encoded into "subInfo", and a non-object
                // value there throws into the catch below.
                if (providerResultObject.has("gw_subscription")) {
                    String subscriptionInfo = providerResultObject.getJSONObject("gw_subscription").toString();
                    if (!TextUtils.isEmpty(subscriptionInfo)) {
                        param.put("subInfo", APBase64.encode(subscriptionInfo.getBytes()));
                    }
                }
            }
        } catch (JSONException e) {
            APLog.e(TAG, "addChannelExtra exception: " + e.getMessage());
        }
        return param;
    }

}
