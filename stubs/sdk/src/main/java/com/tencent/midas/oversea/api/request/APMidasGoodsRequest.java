// Stand-in for the Midas billing SDK's goods request.
package com.tencent.midas.oversea.api.request;

public class APMidasGoodsRequest extends APMidasBaseRequest {
}
