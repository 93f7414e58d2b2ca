/*
 * Static wrapper around one private SharedPreferences file. init must run before any getter or
 * setter, because prefs is null until then. Writers use apply, so changes show in memory at once
 * and reach disk in the background.
 */
package com.tencent.wecomic;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    private static boolean initialized;

    private static SharedPreferences prefs;


    /**
     * Later calls are ignored, so the first context decides the file; not synchronized.
     */
    public static void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        prefs = context.getSharedPreferences("_wecomics_ext_prefs", Context.MODE_PRIVATE);
    }

    public static void putBoolean2(String key, boolean val) {
        prefs.edit().putBoolean(key, val).apply();
    }


    public static void putString2(String key, String val) {
        prefs.edit().putString(key, val).apply();
    }

    public static void putInt2(String key, int val) {
        prefs.edit().putInt(key, val).apply();
    }


    public static String getString(String key, String defVal) {
        return prefs.getString(key, defVal);
    }

    public static void putLong2(String key, long val) {
        prefs.edit().putLong(key, val).apply();
    }

    public static boolean getBoolean(String key, boolean defVal) {
        return prefs.getBoolean(key, defVal);
    }

    public static int getInt(String key, int defVal) {
        return prefs.getInt(key, defVal);
    }

    public static long getLong(String key, long defVal) {
        return prefs.getLong(key, defVal);
    }

    public static void remove2(String key) {
        prefs.edit().remove(key).apply();
    }
}
