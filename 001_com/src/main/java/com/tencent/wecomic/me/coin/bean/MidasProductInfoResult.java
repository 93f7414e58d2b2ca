/*
 * Response model that maps the JSON keys ret, msg and productInfo onto its fields. isSuccessful is
 * true only when ret is 0.
 */
package com.tencent.wecomic.me.coin.bean;

import androidx.annotation.Keep;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

@Keep
public class MidasProductInfoResult {
    @JSONField(name = "ret")
    public int code;
    @JSONField(name = "msg")
    public String message;
    @JSONField(name = "productInfo")
    public List<MidasProductInfo> productInfoList;

    public boolean isSuccessful() {
        return code == 0;
    }
}
