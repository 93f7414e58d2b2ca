// Stand-in for the Midas billing SDK's purchase callback.
package com.tencent.midas.oversea.api;

import com.tencent.midas.oversea.business.pay.MidasResponse;

public interface IAPMidasPayCallBack {
    void MidasPayCallBack(MidasResponse response);

    void MidasPayNeedLogin();
}
