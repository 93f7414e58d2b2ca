/*
 * Receives the payment result for one PurchaseTask and answers the web page through the task's
 * PurchaseAction.informWeb, using that task's view, port and callback. Result 1 counts as success:
 * it starts a coin query and sends error_code 2. Any other result sends -5 with errMsg quoted as
 * sub_msg.
 */
package com.tencent.wecomic.jsbridge;

import com.tencent.wecomic.R;
import com.tencent.wecomic.thirdparty.MidasPayManager;

import org.json.JSONObject;

class PurchaseResultCallback implements MidasPayManager.PayResultListener {

    final PurchaseTask task;

    PurchaseResultCallback(PurchaseTask work) {
        task = work;
    }

    @Override
    public void onPayResult(int errorCode, int code, String errMsg) {
        if (errorCode == 1) {
            MidasPayManager.getInstance(task.fragment.getHostActivity()).startCoinQuery();
        }
        String json;
        if (errorCode == 1) {
            String msg = task.fragment.getStringSafe(R.string.top_up_suc);
            json = "{\"error_code\":2,\"msg\":\"" + msg + "\"}";
            task.action.informWeb(task.view, task.port, json, task.callback);
        } else {
            String msg = task.fragment.getStringSafe(R.string.top_up_failed);
            json = "{\"error_code\":-5,\"msg\":\"" + msg +
                    "\",\"sub_msg\":" + JSONObject.quote(errMsg) + "}";
            task.action.informWeb(task.view, task.port, json, task.callback);
        }
    }
}
