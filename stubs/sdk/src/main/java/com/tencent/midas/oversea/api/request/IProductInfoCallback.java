// Stand-in for the Midas billing SDK's product price query callback.
package com.tencent.midas.oversea.api.request;

public interface IProductInfoCallback {
    void onProductInfoResp(String response);
}
