// Stand-in for the Midas overseas billing SDK's entry point: billing cannot run here, so it answers unpaid.
package com.tencent.midas.oversea.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tencent.midas.oversea.api.request.APMidasBaseRequest;
import com.tencent.midas.oversea.api.request.IProductInfoCallback;
import com.tencent.midas.oversea.business.pay.MidasResponse;

import java.util.List;

/**
 * Every purchase is refused (result code {@link #PAY_REFUSED}) and price queries report that
 * billing is unavailable, so no coins are ever added by this stand-in; the marketing query ("mp")
 * finds no first-purchase offer (one tier of 0 coins, which no product has). Only a test may make
 * the next purchases answer otherwise, through {@link #setPayResultForTest}.
 */
public class APMidasPayAPI {
    /** Result code of a refused purchase: no billing service on this device. */
    private static final int PAY_REFUSED = -1;
    static final String UNAVAILABLE = "billing service unavailable";

    private static final APMidasPayAPI INSTANCE = new APMidasPayAPI();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int testPayCode = PAY_REFUSED;
    private String testPayMsg = UNAVAILABLE;

    public static APMidasPayAPI singleton() {
        return INSTANCE;
    }

    /** TEST ONLY: the result code and message the following purchases answer with (0 = paid). */
    public static void setPayResultForTest(int resultCode, String resultMsg) {
        INSTANCE.testPayCode = resultCode;
        INSTANCE.testPayMsg = resultMsg;
    }

    /** TEST ONLY: back to the default answer, a refused purchase. */
    public static void resetForTest() {
        setPayResultForTest(PAY_REFUSED, UNAVAILABLE);
    }

    public void setLogEnable(boolean enable) {
    }

    public void setEnv(String env) {
    }

    public void setReleaseIDC(String idc) {
    }

    /** Initialisation itself succeeds; it is the purchases that are refused. */
    public void init(Activity activity, APMidasBaseRequest request, final IAPPayUpdateCallBack callback) {
        main.post(() -> callback.onUpdate(0, "ok"));
    }

    public void pay(Activity activity, APMidasBaseRequest request, final IAPMidasPayCallBack callback) {
        final MidasResponse response = new MidasResponse(testPayCode, testPayMsg);
        main.post(() -> callback.MidasPayCallBack(response));
    }

    public void net(final String reqType, final IAPMidasNetCallBack callback) {
        if ("mp".equals(reqType)) {
            main.post(() -> callback.MidasNetFinish(reqType,
                    "{\"ret\":0,\"first_save_flag\":0,\"mp_info\":{\"utp_mpinfo\":[{\"num\":0,\"send_num\":0}]}}"));
        } else {
            main.post(() -> callback.MidasNetError(reqType, PAY_REFUSED, UNAVAILABLE));
        }
    }

    public void getProductInfo(String channel, List<String> productIds, final IProductInfoCallback callback) {
        main.post(() -> callback.onProductInfoResp("{\"ret\":" + PAY_REFUSED + ",\"msg\":\"" + UNAVAILABLE + "\"}"));
    }
}
