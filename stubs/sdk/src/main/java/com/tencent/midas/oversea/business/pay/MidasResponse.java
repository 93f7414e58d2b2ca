// Stand-in for the Midas billing SDK's purchase result.
package com.tencent.midas.oversea.business.pay;

public class MidasResponse {
    private final int resultCode;
    private final String resultMsg;

    public MidasResponse(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    @Override
    public String toString() {
        return "{\"resultCode\":" + resultCode + ",\"resultMsg\":\"" + resultMsg + "\"}";
    }
}
