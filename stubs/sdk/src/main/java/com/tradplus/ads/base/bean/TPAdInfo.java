// Stand-in for the TradPlus SDK's description of a filled ad (never produced by the stand-in).
package com.tradplus.ads.base.bean;

public class TPAdInfo {
    public String adSourceName;
}
