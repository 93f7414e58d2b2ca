// Stand-in for MMKV (its native library does not load here): a key-value store kept on disk.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/** Each store is a private preferences file of the app; every write is committed at once. */
public class MMKV {
    private static Context appContext;
    private static MMKV defaultStore;
    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Returns the folder the stores live in. */
    public static synchronized String initialize(Context context) {
        appContext = context.getApplicationContext();
        defaultStore = null;
        // MMKV returns filesDir + "/mmkv" here, and its defaultMMKV() throws before initialize
        // rather than giving null.
        return appContext.getFilesDir().getParent() + "/shared_prefs";
    }

    /** Null before initialize(). */
    public static synchronized MMKV defaultMMKV() {
        if (defaultStore == null && appContext != null) {
            defaultStore = new MMKV(appContext.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE));
        }
        return defaultStore;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public MMKV putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
        return this;
    }

    public Set<String> getStringSet(String key, Set<String> defValues) {
        return prefs.getStringSet(key, defValues);
    }

    public MMKV putStringSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, values).commit();
        return this;
    }
}
