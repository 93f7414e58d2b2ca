// Stand-in for the Midas billing SDK's request parameters (the fields the app fills in).
package com.tencent.midas.oversea.api.request;

public abstract class APMidasBaseRequest {
    public String offerId;
    public String openId;
    public String openKey;
    public String sessionId;
    public String sessionType;
    public String zoneId;
    public String goodsZoneId;
    public String pf;
    public String pfKey;
    public String country;
    public String currency_type;
    public String reserv;
    public String extras;
    public APMidasMPInfo mpInfo = new APMidasMPInfo();

    public static class APMidasMPInfo {
        public String productid;
        public String payChannel;
    }
}
