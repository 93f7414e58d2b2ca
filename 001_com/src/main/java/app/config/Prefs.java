/*
 * Keeps the app's key-value settings in one private SharedPreferences file. init opens it once,
 * and every getter and setter then goes through that one static field. Any call before init throws
 * NullPointerException because prefs is still null. Getters hand back defVal when the key is
 * absent, and remove makes them do so again.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's main preferences ("_wecomics_prefs"; SharedPrefs keeps the others). init must run
 * first. putX writes at once (commit); putX2 writes in the background (apply), as in SharedPrefs.
 */
public final class Prefs {

    private static SharedPreferences prefs;

    private Prefs() {
    }

    public static void init(Context context) {
        // Later calls keep the first instance, so the context passed to them is ignored.
        if (prefs == null) {
            // MODE_PRIVATE keeps the file readable only by this app.
            prefs = context.getSharedPreferences("_wecomics_prefs", Context.MODE_PRIVATE);
        }
    }

    public static boolean contains(String key) {
        return prefs.contains(key);
    }

    public static String getString(String key, String defVal) {
        // A key stored under another type makes SharedPreferences throw ClassCastException rather
        // than return defVal.
        return prefs.getString(key, defVal);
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

    public static void put(String key, String val) {
        // Same as putString, so it also blocks until the write is on disk.
        putString(key, val);
    }

    public static void putString(String key, String val) {
        // commit blocks until the value is written, and its success result is dropped.
        prefs.edit().putString(key, val).commit();
    }

    public static void putBoolean(String key, boolean val) {
        prefs.edit().putBoolean(key, val).commit();
    }

    public static void putInt(String key, int val) {
        prefs.edit().putInt(key, val).commit();
    }

    public static void putLong(String key, long val) {
        prefs.edit().putLong(key, val).commit();
    }

    public static void putString2(String key, String val) {
        // Readers see the new value at once, because apply updates the in-memory map before the
        // disk write finishes.
        prefs.edit().putString(key, val).apply();
    }

    public static void putBoolean2(String key, boolean val) {
        prefs.edit().putBoolean(key, val).apply();
    }

    public static void putLong2(String key, long val) {
        prefs.edit().putLong(key, val).apply();
    }

    public static void remove(String key) {
        // After this, contains gives false and getters give defVal.
        prefs.edit().remove(key).commit();
    }
}
