/*
 * Supplies the HTTP headers sent with app requests. The constructor fills the fixed build and
 * device values once and publishes itself as the shared instance. Each getHeaders call then
 * rewrites the per-user, locale, network and time-zone values into the same map and returns that
 * map.
 */
package com.tencent.wecomic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.net.request.HeaderProvider;

import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.DeviceUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class CommonHeaders implements HeaderProvider {

    /**
     * Set in the constructor rather than lazily, so it stays null until one is created; a second
     * construction replaces it.
     */
    private static CommonHeaders instance;

    /**
     * getHeaders hands out this map itself, not a copy, so holders see later refreshes; the
     * concurrent map allows reads while those writes happen.
     */
    private ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<>();
    private Context appContext;

    CommonHeaders(Context context) {
        instance = this;
        // The application context is kept, not the context passed in, so a short-lived context
        // such as an activity is not held.
        appContext = context.getApplicationContext();
        headers.put("User-Agent", "WeComics/1.8.0.3");
        headers.put("Resolution", DeviceUtils.getScreenResolution(context));
        headers.put("Version", "1.8.0.3");
        headers.put("Device-Model", DeviceUtils.getDeviceName());
        headers.put("System-Version", Build.VERSION.RELEASE);
        headers.put("System-Name", "android");
        headers.put("Terminal", "4");
        headers.put("Stream-Type", "text2");
        headers.put("Channel", WeComicsApp.getInstance().getChannel());
    }

    public static CommonHeaders getInstance() {
        return instance;
    }

    /**
     * Returns "Unknown" when there is no active network or it is not connected. Any connected type
     * other than Wi-Fi, Bluetooth or VPN, such as cellular or Ethernet, is reported as "Mobile".
     */
    private String getNetworkType() {
        ConnectivityManager connManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getActiveNetworkInfo();
        String networkType;
        if (ni != null && ni.isConnected()) {
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    networkType = "Wi-Fi";
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    networkType = "Bluetooth";
                    break;
                case ConnectivityManager.TYPE_VPN:
                    networkType = "Vpn";
                    break;
                default:
                    networkType = "Mobile";
                    break;
            }
        } else {
            networkType = "Unknown";
        }
        return networkType;
    }

    /**
     * Uses the raw offset, which leaves daylight saving out. Example: -12600000 ms becomes 12600
     * s, hour 3, remainder 1800 s, min 30, giving "UTC -03:30". A zero offset is not positive, so
     * it prints as "UTC -00:00".
     */
    private String getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        offset = Math.abs(offset) / 1000;
        int hour = offset / 3600;
        offset -= hour * 3600;
        int min = offset / 60;
        return String.format(Locale.US, "UTC %s%02d:%02d", tz.getRawOffset() > 0 ? "+" : "-", hour, min);
    }

    @Override
    public Map<String, String> getHeaders() {
        // These values can change while the app runs, so they are rewritten on every call instead
        // of once in the constructor.
        headers.put("Accept-Language", WeComicsApp.getInstance().getLocaleTag());
        headers.put("Network", getNetworkType());

        String token = WeComicsApp.getInstance().getToken();
        // A missing token is sent as an empty string; ConcurrentHashMap rejects null values, so
        // putting null would throw.
        if (token == null) {
            token = "";
        }
        headers.put("Access-Token", token);
        headers.put("Device-Id", WeComicsApp.getInstance().getAppDeviceId());
        headers.put("Time-Zone", getTimeZoneOffset());
        headers.put("b-imei", BeaconWrapper.getQimei());
        headers.put("W-U-C", String.valueOf(WeComicsApp.getInstance().getAreaId()));
        return headers;
    }
}
