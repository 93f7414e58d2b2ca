/*
 * Holds one product's id, price text, microprice and currency.
 */
package com.tencent.wecomic.me.coin.bean;

import androidx.annotation.Keep;

@Keep
public class MidasProductInfo {
    public String productId;
    public String price;
    public long microprice;
    public String currency;
}
