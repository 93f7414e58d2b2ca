// Stand-in for the Midas billing SDK's callback of its offer queries ("mp").
package com.tencent.midas.oversea.api;

public interface IAPMidasNetCallBack {
    void MidasNetFinish(String reqType, String result);

    void MidasNetError(String reqType, int resultCode, String resultMsg);

    void MidasNetStop(String reqType);
}
