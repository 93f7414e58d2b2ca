// Stand-in for the Midas billing SDK's game-currency request.
package com.tencent.midas.oversea.api.request;

public class APMidasGameRequest extends APMidasBaseRequest {
}
