package com.tencent.wecomic.me.coin.bean;

import androidx.annotation.Keep;

import e.a.a.g.b;

import java.util.List;

@Keep
public class MidasProductInfoResult {
    /**
     * Reads the JSON key "ret" into code.
     */
    @b(name = "ret")
    public int code;
    @b(name = "msg")
    public String message;
    @b(name = "productInfo")
    public List<MidasProductInfo> productInfoList;

    /**
     * Only a code of zero is success; any other value, negative included, is failure.
     */
    public boolean isSuccessful() {
        return code == 0;
    }
}
