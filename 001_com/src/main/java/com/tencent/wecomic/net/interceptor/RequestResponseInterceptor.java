/*
 * An OkHttp interceptor that stamps every request with headers from providerHeaders and adds an SC
 * signature header to GET requests and POST requests with form bodies. The signature is the MD5 of
 * a sorted key=value string built by generateSign. A POST form body is rewritten as JSON, passed
 * through RequestCipher.encrypt with the TKey config value, Base64-encoded and sent as the new
 * body. On a successful response, getRealBase64Str strips a prefix whose length depends on the
 * base64-key response header, and the rest is Base64-decoded into the body handed on. The same
 * header map feeds both the sent headers and the signing input.
 */
package com.tencent.wecomic.net.interceptor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.util2.DeviceUtils;

import app.config.AppConfigs;
import app.config.IoUtils;
import app.config.Logger;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 请求/响应拦截器
 * <p>
 */
public class RequestResponseInterceptor implements Interceptor {

    private static final String TAG = "RequestResponseInterceptor";

    /**
     * Only map keys in this set reach the signed string. The b-imei and W-U-C headers are sent but
     * left out of the signature, and "key" and "body" are signing-only entries added per request,
     * never sent as headers.
     */
    private static final HashSet<String> HEADER_KEYS_TO_SIGN = new HashSet<>(32);
    static {
        HEADER_KEYS_TO_SIGN.add("User-Agent");
        HEADER_KEYS_TO_SIGN.add("Resolution");
        HEADER_KEYS_TO_SIGN.add("Version");
        HEADER_KEYS_TO_SIGN.add("Device-Model");
        HEADER_KEYS_TO_SIGN.add("System-Version");
        HEADER_KEYS_TO_SIGN.add("System-Name");
        HEADER_KEYS_TO_SIGN.add("Terminal");
        HEADER_KEYS_TO_SIGN.add("Stream-Type");
        HEADER_KEYS_TO_SIGN.add("Channel");
        HEADER_KEYS_TO_SIGN.add("Accept-Language");
        HEADER_KEYS_TO_SIGN.add("Network");
        HEADER_KEYS_TO_SIGN.add("Access-Token");
        HEADER_KEYS_TO_SIGN.add("Device-Id");
        HEADER_KEYS_TO_SIGN.add("Time-Zone");
        HEADER_KEYS_TO_SIGN.add("key");
        HEADER_KEYS_TO_SIGN.add("body");
    }
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request oldRequest = chain.request();

        // Add new header for each original request.
        Request.Builder newRequestBuilder = oldRequest.newBuilder();
        newRequestBuilder.url(oldRequest.url());

        // header() replaces any header of the same name that the original request already carried.
        Map<String, String> staticHeaders = providerHeaders();
        if (staticHeaders != null && staticHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : staticHeaders.entrySet()) {
                newRequestBuilder.header(entry.getKey(), entry.getValue());
            }
        }

        // Requests that are neither GET nor POST get the extra headers but no SC header. For GET,
        // the signing input is the headers plus the TKey value, and the key itself is never sent.
        if (oldRequest.method().equals("GET")) {
            HashMap<String, String> tempMap = new HashMap<>(staticHeaders);
            tempMap.put("key", AppConfigs.getString("TKey"));
            newRequestBuilder.header("SC", IoUtils.md5(generateSign(tempMap)));
        } else if (oldRequest.method().equals("POST")) {
            // Every POST gets this header. Only a FormBody is re-encoded; a MultipartBody or any
            // other body is forwarded unchanged and unsigned.
            newRequestBuilder.header("Content-Type", "application/json");
            String entity = "";
            RequestBody oldRequestBody = oldRequest.body();

            if (oldRequestBody instanceof FormBody) {
                FormBody formBody = (FormBody) oldRequestBody;
                Map<String, String> params = new HashMap<>();
                for (int i = 0; i < formBody.size(); i++) {
                    params.put(formBody.name(i), formBody.value(i));
                }

                // An empty form leaves entity as "", so an empty string is what gets encrypted and
                // signed.
                if (params.size() > 0) {
                    entity = new JSONObject(params).toString();
                }

                Logger.i(TAG, "entity:" + entity + "  params:" + params);
                String key = AppConfigs.getString("TKey");

                // Base64.DEFAULT inserts line breaks. The exact same bytes, as a string, are
                // signed under "body" and sent as the body, so both sides see identical text.
                byte[] encrypted = Base64.encode(l.b.RequestCipher.encrypt(entity, key), Base64.DEFAULT);

                HashMap<String, String> tempMap = new HashMap<>(staticHeaders);
                tempMap.put("body", new String(encrypted));
                tempMap.put("key", key);
                newRequestBuilder.header("SC", IoUtils.md5(generateSign(tempMap)));

                // The original form body is dropped and replaced by the encrypted Base64 payload.
                RequestBody newRequestBody = RequestBody.create(MediaType.parse("application/json"), encrypted);
                newRequestBuilder.post(newRequestBody);
            } else if (oldRequestBody instanceof MultipartBody) {
                Logger.i(TAG, "MultipartBody====");
            }
        }

        Response response = chain.proceed(newRequestBuilder.build());
        String newStr = "";

        // For a non-2xx status or a null body, newStr stays "", so the caller gets an empty body
        // with the original status and headers.
        if(response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                // The length of this header value decides how many leading characters are stripped
                // before decoding.
                String base64Key = response.header("base64-key");
                byte[] originalData = body.bytes();
                byte[] data;

                try {
                    String base64Str = getRealBase64Str(new String(originalData), base64Key);
                    data = Base64.decode(base64Str.getBytes(), Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    // report error response data
                    data = Base64.decode(originalData, Base64.DEFAULT);
                    CrashHelper.reportCustomException("ResponseDecodeError", "bad base64",
                            null, getBase64ErrorParams(response, new String(originalData)));
                }
                newStr = new String(data);
            }
        }

        // body.bytes() has consumed the original stream, so a new body with the same media type
        // must be built from the decoded text.
        MediaType mediaType = response.body().contentType();
        Response.Builder builder = response.newBuilder();
        ResponseBody body = ResponseBody.create(mediaType, newStr.getBytes());
        builder.body(body);

        return builder.build();
    }

    private HashMap<String, String> getBase64ErrorParams(Response response, String responseData) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", response.header("base64-key"));
        params.put("url", response.request().url().toString());
        params.put("responseData", responseData);
        return params;
    }

    /**
     * Returns "Unknown" when there is no active or connected network. Any type other than Wi-Fi,
     * Bluetooth or VPN, Ethernet included, is reported as "Mobile".
     */
    private String getNetworkType() {
        String netType = "Unknown";
        ConnectivityManager connectivityManager = (ConnectivityManager) WeComicsApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "Wi-Fi";
        } else if (nType == ConnectivityManager.TYPE_BLUETOOTH) {
            netType = "Bluetooth";
        } else if (nType == ConnectivityManager.TYPE_VPN) {
            netType = "Vpn";
        } else {
            netType = "Mobile";
        }
        return netType;
    }

    /**
     * Uses the raw offset, so daylight saving time is ignored. Example: an offset of 19800000 ms
     * gives allHours 19800, hours 5 and minutes (19800-18000)/60 = 30, which formats as "UTC
     * +05:30". A zero offset formats as "UTC -00:00".
     */
    private String getTimeZoneStr() {
        int offset = TimeZone.getDefault().getRawOffset();
        int allHours = Math.abs(offset) / 1000;
        int hours = allHours / 3600;
        int minutes = (allHours - hours * 3600) / 60;
        return String.format(Locale.US, "UTC %s%02d:%02d", (offset > 0 ? "+" : "-"), hours, minutes);
    }

    /**
     * With an empty or null key, the first 6 characters are dropped, and a string shorter than 6
     * is returned as is. With a key such as "abcd", 6 + 4 = 10 characters are dropped.
     */
    private String getRealBase64Str(String originStr, String key) {
        if (TextUtils.isEmpty(key)) {
            if (!TextUtils.isEmpty(originStr) && originStr.length() >= 6) {
                return originStr.substring(6);
            }

            return originStr;
        }

        return originStr.substring(6 + key.length());
    }

    protected final String generateSign(HashMap<String, String> paramsMap) {
        StringBuilder sb = new StringBuilder();
        Set<String> keySet = paramsMap.keySet();
        int count = keySet.size();
        ArrayList<String> keyList = new ArrayList<>(count);
        keyList.addAll(keySet);
        Collections.sort(keyList);

        for (int i = 0; i < count; i++) {
            String key = keyList.get(i);
            String paramVal = paramsMap.get(key);

            if (HEADER_KEYS_TO_SIGN.contains(key)) {
                sb.append(key);
                sb.append("=");
                sb.append(paramVal);
                sb.append("&");
            }
        }
        int lastIndex = sb.length();
        if (lastIndex > 0) {
            lastIndex--;
        }
        sb.setLength(lastIndex);
        return sb.toString();
    }

    //提供默认的Header key-value参数.
    public Map<String, String> providerHeaders() {
        // A new map is built on every call, so the token, network type and time zone reflect the
        // state at the moment of each request. A null token is sent as "".
        Map<String, String> staticHeaders = new HashMap<>();

        staticHeaders.put("Accept-Language", WeComicsApp.getInstance().getLocaleTag());
        staticHeaders.put("Network", getNetworkType());
        String token = WeComicsApp.getInstance().getToken();
        staticHeaders.put("Access-Token", token == null ? "" : token);
        staticHeaders.put("Device-Id", WeComicsApp.getInstance().getAppDeviceId());
        staticHeaders.put("Time-Zone", getTimeZoneStr());

        staticHeaders.put("b-imei", BeaconWrapper.getQimei());
        staticHeaders.put("W-U-C", String.valueOf(WeComicsApp.getInstance().getAreaId()));

        // User-Agent, Version, System-Name, Terminal and Stream-Type are fixed strings, and all of
        // them are signed.
        staticHeaders.put("User-Agent", "WeComics/1.8.0.3");
        staticHeaders.put("Resolution", DeviceUtils.getScreenResolution(WeComicsApp.getInstance().getApplicationContext()));
        staticHeaders.put("Version", "1.8.0.3");
        staticHeaders.put("Device-Model", DeviceUtils.getDeviceName());
        staticHeaders.put("System-Version", Build.VERSION.RELEASE);
        staticHeaders.put("System-Name", "android");
        staticHeaders.put("Terminal", "4");
        staticHeaders.put("Stream-Type", "text2");
        staticHeaders.put("Channel", WeComicsApp.getInstance().getChannel());

        return staticHeaders;
    }

}
