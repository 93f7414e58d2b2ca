/*
 * Turns annotated Retrofit parameters into encoded strings or form bodies, and
 * ExtraConverterInterceptor later reads them back out of the request. The interceptor expects the
 * strings under the query or form names held in the three placeholder constants. Extra values
 * become a map used for logging and API statistics, the cache policy becomes a RequestTag, and on
 * GET the params value is expanded into real query parameters. After the call proceeds,
 * postResponse buffers the whole body, reports success and failure metrics and non-2 error codes,
 * and returns a new response carrying the buffered body.
 */
package com.tencent.wecomic.net.wrapretrofit;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.wecomic.ApiStatisticsLogger;
import com.tencent.wecomic.net.ann.CachePolicy;
import com.tencent.wecomic.net.ann.Extra;
import com.tencent.wecomic.net.ann.Obj;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;

import app.config.Logger;
import app.net.request.RequestTag;


import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertPathValidatorException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceHolderConverterFactory extends Converter.Factory {
    public static final String CACHE_POLICY_PLACE_HOLDER = "cache_placeholder";
    public static final String EXTRA_PLACE_HOLDER = "extra_placeholder";
    public static final String PARAMS_PLACE_HOLDER = "params_place_holder";
    /**
     * handleCachePolicy maps these three numbers to RequestTag values. Any other number leaves the
     * request untagged.
     */
    public static final int FORCE_NETWORK_POLICY = 0;
    public static final int DEFAULT_REQUEST_POLICY = 1;
    public static final int FORCE_CACHE_POLICY = 2;

    public static PlaceHolderConverterFactory create() {
        return new PlaceHolderConverterFactory();
    }

    /**
     * Decodes UTF-8 URL escapes; "+" decodes to a space. If the charset is unsupported, the input
     * is returned unchanged.
     */
    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Form-style UTF-8 encoding, so a space becomes "+" and "&" and "=" become escapes. This is
     * why the interceptor can split the encoded pairs safely on those two characters.
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Returns "" when serialisation fails. jsonStrToMap then fails to parse it and yields an empty
     * map.
     */
    public static String bean2JsonByFastJson(Object bean) {
        String bodyString = "";
        try {
            bodyString = com.alibaba.fastjson.JSON.toJSONString(bean);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bodyString;
    }

    /**
     * Only top-level keys are read. Nested values keep their JSON text, so {"a":1,"b":{"c":2}}
     * becomes a="1" and b="{\"c\":2}". A parse failure returns whatever was collected, which is
     * empty.
     */
    public static Map<String, String> jsonStrToMap(String jsonStr) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject jsonObj = null;

            jsonObj = new JSONObject(jsonStr);

            Iterator<String> nameItr = jsonObj.keys();
            String name;
            String value;
            while (nameItr.hasNext()) {
                name = nameItr.next();
                value = jsonObj.get(name).toString();
                map.put(name, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                           Annotation[] methodAnnotations, Retrofit retrofit) {
        // Only Obj parameters are handled. Returning null lets Retrofit fall through to other
        // factories. The bean's top-level fields become form fields, in HashMap iteration order.
        for (Annotation annotation : parameterAnnotations) {
            if (annotation instanceof Obj) {
                return (Converter<Object, RequestBody>) value -> {
                    Map<String, String> map = jsonStrToMap(bean2JsonByFastJson(value));
                    FormBody.Builder builder = new FormBody.Builder();
                    for (String key : map.keySet()) {
                        builder.add(key, map.get(key));
                    }
                    return builder.build();
                };
            }
        }

        return null;
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof Extra) {
                // Produces "k1=v1&k2=v2", with every key and value encoded and the trailing "&"
                // removed. A null value, a non-Map value or an empty map gives "".
                return value -> {
                    StringBuilder builder = new StringBuilder();
                    if (value instanceof Map) {
                        Map<String, String> map = (Map<String, String>) value;
                        if (map != null && map.size() > 0) {
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                builder.append(encode(entry.getKey()));
                                builder.append("=");
                                builder.append(encode(entry.getValue()));
                                builder.append("&");
                            }
                            builder.deleteCharAt(builder.length() - 1);
                        }
                    }
                    return builder.toString();
                };
            } else if (annotation instanceof CachePolicy) {
                // An Integer becomes just its digits, because the appended "&" is deleted again;
                // for example 2 gives "2". Any other value gives "".
                return value -> {
                    StringBuilder builder = new StringBuilder();
                    if (value != null) {
                        if (value instanceof Integer) {
                            builder.append(encode(String.valueOf(value)));
                            builder.append("&");
                            builder.deleteCharAt(builder.length() - 1);
                        }
                    }
                    return builder.toString();
                };
            } else if (annotation instanceof Obj) {
                // Flattens the bean like the Obj body converter, but into one encoded "k=v&…"
                // string, and gives "" when the bean yields no fields.
                return value -> {
                    StringBuilder builder = new StringBuilder();
                    Map<String, String> map = jsonStrToMap(bean2JsonByFastJson(value));
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        builder.append(encode(entry.getKey()));
                        builder.append("=");
                        builder.append(encode(entry.getValue()));
                        builder.append("&");
                    }

                    if (map.size() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                        return builder.toString();
                    } else {
                        return "";
                    }
                };
            }
        }

        return null;
    }

    public static class ExtraConverterInterceptor implements Interceptor {
        /**
         * cachePolicyStr must be numeric, otherwise parseInt throws NumberFormatException. The tag
         * is set on the builder the caller later builds from.
         */
        private void handleCachePolicy(Request.Builder requestBuilder, String cachePolicyStr) {
            RequestTag requestTag = null;
            if (Integer.parseInt(cachePolicyStr) == DEFAULT_REQUEST_POLICY) {
                requestTag = RequestTag.DEFAULT;
            } else if (Integer.parseInt(cachePolicyStr) == FORCE_NETWORK_POLICY) {
                requestTag = RequestTag.FORCE_NETWORK;
            } else if (Integer.parseInt(cachePolicyStr) == FORCE_CACHE_POLICY) {
                requestTag = RequestTag.FORCE_CACHE;
            }
            if (requestTag != null) {
                requestBuilder.tag(RequestTag.class, requestTag);
            }
        }
        @Override
        public Response intercept(Chain chain) throws IOException {
            Map<String, String> extraParams = null;
            // The start time is taken before proceed, so the cost includes downstream interceptors
            // as well as the network.
            long start = System.currentTimeMillis();
            Request request = chain.request();
            if (request.method().equals("GET")) {
                //get 方法
                String extraPlaceholderStr = request.url().queryParameter(EXTRA_PLACE_HOLDER);
                // The placeholder is absent or empty when nothing needs stripping. Each step
                // rebuilds the request, so later lookups read the rewritten URL.
                if (!TextUtils.isEmpty(extraPlaceholderStr)) {
                    extraParams = new HashMap<>();
                    HttpUrl.Builder urlBuilder = request.url().newBuilder();
                    urlBuilder.removeAllQueryParameters(EXTRA_PLACE_HOLDER);
                    HttpUrl url = urlBuilder.build();
                    String[] array = extraPlaceholderStr.split("&");
                    Request.Builder builder = request.newBuilder();

                    builder.url(url);
                    request = builder.build();
                    if (array != null) {
                        for (String val : array) {
                            // The limit -1 keeps an empty value, so "a=" gives ["a", ""]. Each
                            // piece still needs an "=", or value[1] is out of range.
                            String[] value = val.split("=", -1);
                            extraParams.put(decode(value[0]), decode(value[1]));
                        }
                    }
                }

                String cachePolicyStr = request.url().queryParameter(CACHE_POLICY_PLACE_HOLDER);
                if (!TextUtils.isEmpty(cachePolicyStr)) {
                    HttpUrl.Builder urlBuilder = request.url().newBuilder();
                    urlBuilder.removeAllQueryParameters(CACHE_POLICY_PLACE_HOLDER);
                    HttpUrl url = urlBuilder.build();
                    Request.Builder builder = request.newBuilder();
                    // Tags the builder derived from the already-stripped request, so the tag
                    // survives into the rebuilt request.
                    handleCachePolicy(builder, cachePolicyStr);

                    builder.url(url);
                    request = builder.build();
                }

                String realParamsStr = request.url().queryParameter(PARAMS_PLACE_HOLDER);
                // Only GET expands this placeholder. A POST form passes a field with this name
                // through as an ordinary field.
                if (!TextUtils.isEmpty(realParamsStr)) {
                    HttpUrl.Builder urlBuilder = request.url().newBuilder();
                    urlBuilder.removeAllQueryParameters(PARAMS_PLACE_HOLDER);
                    HttpUrl url = urlBuilder.build();
                    String[] array = realParamsStr.split("&");
                    Request.Builder builder = request.newBuilder();
                    builder.url(url);
                    request = builder.build();
                    if (array != null) {
                        HttpUrl.Builder realParamsUrlBuilder = request.url().newBuilder();
                        String[] oriParamArr;
                        for (String val : array) {
                            oriParamArr = val.split("=", -1);
                            // addQueryParameter appends after the existing query and re-encodes.
                            // For example, "page=2&size=20" ends up as "…&page=2&size=20".
                            realParamsUrlBuilder.addQueryParameter(decode(oriParamArr[0]), decode(oriParamArr[1]));
                        }
                        Request.Builder realParamsBuilder = request.newBuilder();
                        realParamsBuilder.url(realParamsUrlBuilder.build());
                        request = realParamsBuilder.build();
                    }
                }
            } else if (request.method().equals("POST")) {
                //post 方法
                if (request.body() instanceof FormBody) {
                    FormBody body = (FormBody) request.body();
                    // The builder comes from the original request, so a cache tag set on it is
                    // kept when post() swaps in the new body.
                    Request.Builder builder = request.newBuilder();
                    if (body.size() > 0) {
                        FormBody.Builder patchBodyBuilder = new FormBody.Builder();
                        List<Map.Entry<String, String>> oldParams = new ArrayList<>();
                        for (int i = 0; i < body.size(); i++) {
                            if ((!TextUtils.equals(body.name(i), EXTRA_PLACE_HOLDER)) &&
                                    (!TextUtils.equals(body.name(i), CACHE_POLICY_PLACE_HOLDER))) {
                                // Ordinary fields are copied in their original order, and both
                                // placeholder fields are dropped from the new body.
                                oldParams.add(new AbstractMap.SimpleEntry<>(body.name(i), body.value(i)));
                            } else if (TextUtils.equals(body.name(i), EXTRA_PLACE_HOLDER)) {
                                String params = body.value(i);
                                if (!TextUtils.isEmpty(params)) {
                                    extraParams = new HashMap<>();
                                    String[] array = params.split("&");
                                    if (array != null) {
                                        for (String val : array) {
                                            if (val != null) {
                                                String[] value = val.split("=", -1);
                                                if (value != null) {
                                                    // Unlike the GET path, these pairs are stored
                                                    // without decode, so encoded characters stay escaped
                                                    // in the map.
                                                    extraParams.put(value[0], value[1]);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (TextUtils.equals(body.name(i), CACHE_POLICY_PLACE_HOLDER)) {
                                String cachePolicyStr = body.value(i);
                                if (!TextUtils.isEmpty(cachePolicyStr)) {
                                    handleCachePolicy(builder, cachePolicyStr);
                                }
                            }
                        }

                        for (Map.Entry<String, String> keyVal : oldParams) {
                            patchBodyBuilder.add(keyVal.getKey(), keyVal.getValue());
                        }
                        builder.post(patchBodyBuilder.build());
                        request = builder.build();
                    }
                }
            }


            Response response = chain.proceed(request);

            long interval = System.currentTimeMillis() - start;
            if (Logger.enabled) {
                if (extraParams != null) {
                    Logger.log("[http]", "--->extra:" + extraParams + "   " + request.url());
                }
                Logger.log("[http]", "--->cost:" + interval + "ms");
            }
            // The time logged here and passed on is the full round trip in milliseconds.
            return postResponse(response, interval, extraParams, request);
        }

        private boolean isCausedByCertException(Exception e) {
            // The check starts from e's cause, not from e itself, and walks the whole cause chain.
            Throwable t = e.getCause();
            while (t != null) {
                if (t instanceof CertPathValidatorException) {
                    return true;
                }
                t = t.getCause();
            }
            return false;
        }

        private Response postResponse(Response response, long cost, Map<String, String> extraParams, Request request) {
            final String DEFAULT_REGION = "default";
            final String arkRegionKey = "Ark-Region";
            final String arkStrategyKey = "Ark-Strategy";
            // Only the first value of each header is used. A missing or empty region becomes
            // "default", and a missing or empty strategy becomes "".
            List<String> arkRegionList = response.headers(arkRegionKey);
            String region = DEFAULT_REGION;
            if (arkRegionList != null && arkRegionList.size() > 0) {
                region = arkRegionList.get(0);
                if (region == null || region.length() <= 0) {
                    region = DEFAULT_REGION;
                }
            }
            List<String> arkStrategyList = response.headers(arkStrategyKey);
            String strategy = "";
            if (arkStrategyList != null && arkStrategyList.size() > 0) {
                strategy = arkStrategyList.get(0);
                if (strategy == null || strategy.length() <= 0) {
                    strategy = "";
                }
            }

            boolean responseSuccess = false;
            final String urlStrKey = "url";
            final String urlStr = request.url().toString();
            ResponseBody body = response.body();

            // isSuccessful means an HTTP code from 200 to 299. Such a response is tracked as event
            // "10007" with status "2" before the body is even read.
            if (response.isSuccessful()) {
                responseSuccess = true;
                HashMap<String, String> params = new HashMap<>();
                params.put(urlStrKey, urlStr);
                params.put("time_cost", String.valueOf(cost));
                params.put("status", "2");
                params.put("ark_region", region);
                params.put("ark_strategy", strategy);
                params.put("resp_code", String.valueOf(response.code()));
                BeaconWrapper.trackEventWithParams("10007", params);

                if (extraParams != null) {
                    String _id = extraParams.get("_id");
                    // The API statistic is recorded only when the extra parameters carry a
                    // digits-only "_id".
                    if (_id != null && TextUtils.isDigitsOnly(_id)) {
                        int apiId = Integer.parseInt(_id);
                        ApiStatisticsLogger.getInstance().logApiEvent(apiId, true, cost, region);
                    }
                }
            }

            String newBodyStr = "";
            Exception exp = null;
            boolean isCertificateException = false;
            // Code stays 2 when the body is empty or not valid JSON. optInt gives 0 when
            // "error_code" is missing, so a JSON body without that field counts as "not 2".
            int code = 2;
            if (body != null) {
                try {
                    // Reading consumes the body and the finally block closes it. This is why a new
                    // body is built from newBodyStr at the end; if reading fails, that new body is
                    // empty.
                    newBodyStr = body.string();
                } catch (IOException e) {
                    exp = e;
                    e.printStackTrace();
                    isCertificateException = isCausedByCertException(e);
                } finally {
                    body.close();
                }
            } else {
                exp = new IOException("OkHttp response stream is null");
            }

            if (!TextUtils.isEmpty(newBodyStr)) {
                try {
                    JSONObject baseJson = new JSONObject(newBodyStr);
                    code = baseJson.optInt("error_code");
                    baseJson.optString("msg");
                } catch (JSONException e) {
                    exp = e;
                    e.printStackTrace();
                }
            }

            final String isDebug = "false";
            final String status = "Failed(Debug=" + isDebug + ")";
            // For example, a 200 response with {"error_code":-1} is reported here with its body
            // and headers, while {"error_code":2} is not.
            if (responseSuccess && code != 2 && !TextUtils.isEmpty(newBodyStr)) {
                HashMap<String, String> params = new HashMap<>();
                params.put(urlStrKey, urlStr);
                params.put("decoded_body", newBodyStr);
                if (exp != null) {
                    params.put("exception", "" + exp.toString());
                }

                HashMap<String, List<String>> headers = new HashMap<>();
                // Values are grouped by exact header name. Two Set-Cookie headers a and b render
                // as "Set-Cookie:a,b,;".
                for (int i2 = 0; i2 < response.headers().size(); i2++) {
                    String headerKey = response.headers().name(i2);
                    String headerValue = response.headers().value(i2);
                    if (headers.containsKey(headerKey)) {
                        //list add
                        headers.get(headerKey).add(headerValue);
                    } else {
                        //list init
                        List<String> list = new ArrayList<>();
                        list.add(headerValue);
                        headers.put(headerKey, list);
                    }
                }
                StringBuilder headersSb = new StringBuilder();
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    List<String> value = entry.getValue();
                    headersSb.append(key);
                    headersSb.append(":");
                    if (value != null) {
                        for (String v : value) {
                            headersSb.append(v);
                            headersSb.append(",");
                        }
                    } else {
                        headersSb.append("null");
                    }
                    headersSb.append(";");
                }
                params.put("resp_headers", headersSb.toString());
                CrashHelper.reportCustomException("HttpResp",
                        "Code Not 2",
                        newBodyStr,
                        params);
            } else if (exp != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put(urlStrKey, urlStr);
                params.put("http_response_code", String.valueOf(response.code()));
                params.put("ark_region", region);
                params.put("ark_strategy", strategy);
                params.put("is_exp", "true");
                params.put("is_cert_exp", "" + isCertificateException);
                if (exp != null) {
                    params.put("exp", "" + exp.toString());
                }
                CrashHelper.reportCustomException("HttpResp",
                        status,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                "API>=21" : "API<21",
                        params);

                HashMap<String, String> params2 = new HashMap<>();
                params2.put(urlStrKey, urlStr);
                params2.put("time_cost", String.valueOf(cost));
                params2.put("status", "1");
                params2.put("ark_region", region);
                params2.put("ark_strategy", strategy);
                params2.put("resp_code", String.valueOf(response.code()));
                params2.put("is_exp", "" + (exp != null));
                params2.put("is_cert_exp", "" + isCertificateException);
                if (exp != null) {
                    params2.put("exp", "" + exp.toString());
                }
                BeaconWrapper.trackEventWithParams("10007", params2);

                if (extraParams != null) {
                    String _id = extraParams.get("_id");
                    if (_id != null && TextUtils.isDigitsOnly(_id)) {
                        int apiId = Integer.parseInt(_id);
                        // Failures are recorded with a cost of 0, not the measured time.
                        ApiStatisticsLogger.getInstance().logApiEvent(apiId, false, 0, region);
                    }
                }
            }

            // The original content type is kept. getBytes uses the platform default charset.
            MediaType mediaType = body != null ? body.contentType() : null;
            Response.Builder newResponseBuilder = response.newBuilder();
            newResponseBuilder.body(ResponseBody.create(mediaType, newBodyStr.getBytes()));
            return newResponseBuilder.build();
        }
    }
}
