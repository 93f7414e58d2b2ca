// Stand-in for the Midas billing SDK's initialisation callback.
package com.tencent.midas.oversea.api;

public interface IAPPayUpdateCallBack {
    void onUpdate(int retCode, String retMsg);
}
