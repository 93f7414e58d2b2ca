/*
 * Static helpers used across the app: readable formatting of counts, durations, dates, file sizes
 * and decimals; network and external-storage queries through Android system services; JSON
 * conversion with fastjson and org.json; reading a text asset; and null-tolerant checks on lists
 * and activities. The formatters are shared static instances, and the NumberFormat is created
 * lazily on first use, so every caller formats through the same objects. The JSON, asset and
 * storage helpers catch their own failures and return fallback values (null, an empty string,
 * partial text or -1) instead of throwing.
 */
package com.tencent.wecomic.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 应用工具类
 */
public class AppUtils {

    /**
     * Pattern "#.##" keeps at most two fraction digits and drops trailing zeros, so 1.50f prints
     * "1.5". No locale is given, so the decimal separator follows the default locale.
     */
    private static DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");

    /**
     * Same rule with one fraction digit; used by formatCount.
     */
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");

    /**
     * Stays null until the first formatNumber call.
     */
    private static NumberFormat numberFormat;

    static {
        new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        new SimpleDateFormat("HH:mm", Locale.US);
    }

    /**
     * Takes milliseconds, which formatDateTime derives from seconds; output uses the default time
     * zone.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat logTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * 格式化数量
     */
    public static String formatCount(int count) {
        String ret;
        // Thresholds are powers of 1000, not 1024: 1234 becomes 1.234 and prints "1.2K", and
        // 2500000 prints "2.5M". Negative counts fall into this first branch and print unchanged.
        if (count < 1000) {
            ret = String.valueOf(count);
        } else if (count < 1000 * 1000) {
            ret = formatOneDecimal(count / 1000.0f) + "K";
        } else if (count < 1000 * 1000 * 1000) {
            ret = formatOneDecimal(count / (1000 * 1000f)) + "M";
        } else {
            ret = ">=1B";
        }
        return ret;
    }

    /**
     * 格式化数字
     */
    public static String formatNumber(long number) {
        // The US locale fixes comma grouping, so 1234567 prints "1,234,567".
        if (numberFormat == null) {
            numberFormat = NumberFormat.getNumberInstance(Locale.US);
        }
        return numberFormat.format(number);
    }

    /**
     * 格式化时长
     */
    public static String formatDuration(long milliseconds) {
        long mSecond = 1000;
        long mMinute = 60 * mSecond;
        long mHour = mMinute * 60;
        long mDay = 24 * mHour;

        String result;
        // Only the two largest units are printed and the rest is truncated. For example, 90500 ms
        // gives minute 1 and second (90500-60000)/1000 = 30, printing "1 minutes, 30 seconds".
        // Unit words are never made singular.
        if (milliseconds < mSecond) {
            result = milliseconds + " ms";
        } else if (milliseconds < mMinute) {
            long second = milliseconds / mSecond;
            result = second + " seconds, " + (milliseconds - mSecond * second) + " ms";
        } else if (milliseconds < mHour) {
            long minute = milliseconds / mMinute;
            long second = (milliseconds - mMinute * minute) / mSecond;
            result = minute + " minutes, " + second + " seconds";
        } else if (milliseconds < mDay) {
            long hour = milliseconds / mHour;
            long minute = (milliseconds - mHour * hour) / mMinute;
            result = hour + " hours, " + minute + " minutes";
        } else {
            long day = milliseconds / mDay;
            long hour = (milliseconds - day * mDay) / mHour;
            result = day + " days, " + hour + " hours";
        }
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    public static String formatDateTime(long timeInSecond) {
        // Input is Unix seconds; multiplying by 1000 gives the milliseconds Date expects.
        return dateTimeFormat.format(new Date(timeInSecond * 1000));
    }

    public static String formatLogTime(long timeInMilliSecond) {
        return logTimeFormat.format(new Date(timeInMilliSecond));
    }

    /**
     * 转换时间
     * 得到格式为xx,xx,xx,xx的数组，依次为天、时、分、秒
     *
     * @return 时间数组
     */
    public static int[] splitDuration(long duration) {
        // Input is in seconds, and the slots are [days, hours, minutes, seconds], with unused
        // slots left 0. For example, 90061 gives one day, leaving 3661; then one hour, leaving 61;
        // then one minute and one second, so the result is [1,1,1,1]. A negative duration matches
        // no branch and returns all zeros.
        int[] result = new int[4];
        if (duration >= 24 * 60 * 60L) {
            //day
            result[0] = (int) (duration / (24 * 60 * 60L));
            duration = (int) (duration - result[0] * 24 * 60 * 60);
            if (duration >= 60 * 60L) {
                //hour
                result[1] = (int) (duration / (60 * 60L));
                duration = (int) (duration - result[1] * 60 * 60d);
                if (duration >= 60d) {
                    result[2] = (int) (duration / 60d);
                    result[3] = (int) (duration - result[2] * 60d);
                } else {
                    result[3] = (int) (duration);
                }
            } else if (duration >= 60d) {
                //minute
                result[2] = (int) (duration / 60d);
                result[3] = (int) (duration - result[2] * 60d);
            } else {
                //second
                result[3] = (int) (duration);
            }
        } else if (duration >= 60d * 60L) {
            //hour
            result[1] = (int) (duration / (60d * 60L));
            duration = (int) (duration - result[1] * 60 * 60d);
            if (duration >= 60d) {
                result[2] = (int) (duration / 60d);
                result[3] = (int) (duration - result[2] * 60d);
            } else {
                result[3] = (int) (duration);
            }
        } else if (duration >= 60L) {
            //minute
            result[2] = (int) (duration / 60L);
            result[3] = (int) (duration - result[2] * 60L);
        } else if (duration >= 0) {
            //second
            result[3] = (int) (duration);
        }

        return result;
    }

    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long length) {
        String ret = "0B";
        // Units are binary: 1536 bytes gives 1.5 and prints "1.5KB". Zero and negative lengths
        // both print "0B".
        if (length <= 0) {
            ret = "0B";
        } else if (length < 1024) {
            ret = String.valueOf(length) + "B";
        } else if (length < 1024 * 1024) {
            ret = formatTwoDecimals(length / 1024.0f) + "KB";
        } else if (length < 1024 * 1024 * 1024) {
            ret = formatTwoDecimals(length / (1024 * 1024f)) + "MB";
        } else if (length <= 1024 * 1024 * 1024 * 1024L) {
            ret = formatTwoDecimals(length / (1024 * 1024 * 1024f)) + "GB";
        } else {
            ret = ">=1TB";
        }
        return ret;
    }

    private static String formatOneDecimal(float number) {
        return oneDecimalFormat.format(number);
    }

    /**
     * 判断wifi连接状态
     *
     * @param ctx 上下文
     * @return 如果wifi打开，返回true，否则返回false
     */
    public static boolean isWifiConnected(Context ctx) {
        // Returns false whenever the service, the active network or its capabilities are
        // unavailable.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // API 23 and up checks the transport of the active network. Older releases fall back to
        // the NetworkInfo type, which also requires a connected state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                return false;
            }
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            // noinspection deprecation
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // noinspection deprecation
            return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }

    private static String formatTwoDecimals(float number) {
        return twoDecimalFormat.format(number);
    }

    public static long[] getExternalStorageSpace() {
        // Both slots start at -1 so callers can tell "unknown" from zero. They stay -1 when
        // storage is not mounted or StatFs throws.
        long[] space = new long[2]; // 0 for total, 1 for available;
        space[0] = -1;
        space[1] = -1;
        String status = Environment.getExternalStorageState();
        File file;
        StatFs stats;
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            file = Environment.getExternalStorageDirectory();
            try {
                stats = new StatFs(file.getPath());
                space[0] = stats.getTotalBytes();
                space[1] = stats.getAvailableBytes();
            } catch (Exception e) {
                // ignore
            }
        }
        return space;
    }

    /**
     * Public counterpart of formatTwoDecimals, using the same shared formatter.
     */
    public static String formatDecimals(float number) {
        return twoDecimalFormat.format(number);
    }

    /**
     * Each long is added as a JSON number, so {1, 2} yields "[1,2]". A null array throws
     * NullPointerException at length.
     */
    public static String toJsonArray(long[] intArray) {
        int size = intArray.length;
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < size; i++) {
            jsonArray.put(intArray[i]);
        }
        return jsonArray.toString();
    }

    /**
     * 无法获取ConnectivityManager时也返回true
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        // Uses the active NetworkInfo on every release, unlike isWifiConnected. A null info means
        // there is no active network.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isNetworkUnavailable(Context context) {
        return !isNetworkAvailable(context);
    }

    public static long[] toLongArray(ArrayList<Long> arrayList) {
        // Null in gives null out, and an empty list gives an empty array. A null element throws
        // NullPointerException when unboxed.
        if (arrayList == null) {
            return null;
        }
        int size = arrayList.size();
        long[] array = new long[size];
        for (int i = 0; i < size; i++) {
            array[i] = arrayList.get(i);
        }
        return array;
    }

    /**
     * Any exception from fastjson is printed and yields null, so callers must handle a null
     * result.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return JSON.parseObject(json, cls);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On failure this returns an empty string, not null.
     */
    public static String toJson(Object object) {
        try {
            return JSON.toJSONString(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static <T> boolean isListEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    public static String readAssetFile(Context mContext, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assets = mContext.getAssets();
        BufferedReader reader = null;
        try {
            // Decodes as UTF-8. Each line is trimmed and appended with no separator, so " a \n b"
            // becomes "ab". An IOException stops reading and returns what was collected so far,
            // which may be empty.
            reader = new BufferedReader(new InputStreamReader(assets.open(fileName), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // reader is still null when assets.open threw, so close only what was created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

    public static boolean isActivityAlive(Activity activity) {
        // Returns false for null, finishing or destroyed activities, so callers can skip UI work
        // on a dead screen.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
