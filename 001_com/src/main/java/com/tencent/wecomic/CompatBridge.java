/*
 * Reads older-format local data files (read history, user info, download history and downloaded
 * chapter items) by loading a helper class from an APK bundled in the assets and calling it
 * through reflection. Each public loader first calls loadCompat, which copies the asset into
 * private storage, opens it with a DexClassLoader and gets the helper's instance from a static get
 * method; once that succeeds, the class and instance are kept and reused. The loader then invokes
 * a helper method that takes the file and a one-slot exception holder and returns a JSON string,
 * which BaseJsonModel turns into model objects. Failures are printed and become null results
 * rather than exceptions. The bridge is a singleton created from the application context.
 */
package com.tencent.wecomic;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import dalvik.system.DexClassLoader;

import app.config.IoUtils;
import app.config.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompatBridge {

    /**
     * Created lazily by getInstance on the first call; later calls return it and ignore their
     * context argument.
     */
    private static CompatBridge instance;
    private Context context;
    /**
     * Becomes true only after the helper instance is obtained; while it is false, every loader
     * call reruns loadCompat from the copy step onward.
     */
    private boolean compatLoaded;
    private Class<?> compatClass;
    private Object compatHelper;

    private CompatBridge(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no reference to
        // the caller's activity or service.
        this.context = context.getApplicationContext();
    }

    public static CompatBridge getInstance(Context context) {
        if (instance == null) {
            instance = new CompatBridge(context);
        }
        return instance;
    }

    private void loadCompat() {
        if (!compatLoaded) {
            try {
                // The asset is copied again on each attempt, overwriting the private file before
                // the class loader reads it; a copy failure jumps to the catch below.
                copyCompatApk();
                String apkPath = context.getFileStreamPath("wecomics_compat.apk").getPath();
                String cachePath;
                // Optimized dex output goes to the code cache directory from API 21 and to the
                // files directory on older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cachePath = context.getCodeCacheDir().getPath();
                } else {
                    cachePath = context.getFilesDir().getPath();
                }
                // The parent is the loader of java.io.File rather than the app's own loader, so
                // the helper resolves its classes from the copied APK and the framework.
                DexClassLoader classLoader = new DexClassLoader(apkPath, cachePath, null, File.class.getClassLoader());
                compatClass = classLoader.loadClass("com.tencent.wecomic.compat.WeComicsCompatHelper");
                // The helper instance comes from a static no-argument get method, hence the null
                // receiver passed to invoke.
                Method getMethod = compatClass.getDeclaredMethod("get");
                compatHelper = getMethod.invoke(null);
                // Set last, so an exception in any step above leaves the bridge unloaded and the
                // loaders return null.
                compatLoaded = true;
            } catch (Exception e) {
                // Failures are only printed; callers learn of them through the null results of the
                // loaders.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the sessions parsed from the helper's JSON array string, or null when the helper
     * could not load, returned null, reflection or JSON parsing failed, or the array held no JSON
     * objects.
     */
    public LinkedList<UserSession> loadReadHistory2(File f) {
        loadCompat();
        if (compatLoaded) {
            try {
                // The helper method is looked up on every call by name and a (File, Exception[])
                // signature; a mismatch ends in the NoSuchMethodException catch.
                Method loadRecHisMethod = compatClass.getMethod("loadReadHistoryAsJsonString", File.class, Exception[].class);
                // One-slot out-parameter the helper can fill with an exception; it is only
                // printed, and the returned string is still used.
                Exception[] exceptionHolder = new Exception[1];
                String result = (String) loadRecHisMethod.invoke(compatHelper, f, exceptionHolder);
                if (Logger.enabled) {
                    Log.i("CompatHelper", "loadReadHistory(), result=" + result);
                }
                if (exceptionHolder[0] != null) {
                    exceptionHolder[0].printStackTrace();
                }
                if (result != null) {
                    JSONArray jsonArray = new JSONArray(result);
                    int jsonCount = jsonArray.length();
                    LinkedList<UserSession> sessionList = null;
                    for (int j = 0; j < jsonCount; ++j) {
                        Object item = jsonArray.get(j);
                        if (item instanceof JSONObject) {
                            // The list is created on the first object entry, so an empty array, or
                            // one holding only non-object entries, yields null rather than an
                            // empty list; for example [1, {...}] gives a one-element list.
                            if (sessionList == null) {
                                sessionList = new LinkedList<>();
                            }
                            sessionList.add(BaseJsonModel.fromJsonObject((JSONObject) item, UserSession.class));
                        }
                    }
                    return sessionList;
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same reflective call pattern as loadReadHistory2, but it yields a single profile object.
     */
    public UserProfile loadUserInfo2(File f) {
        loadCompat();
        if (compatLoaded) {
            try {
                Method loadRecHisMethod = compatClass.getMethod("loadUserInfoAsJsonString", File.class, Exception[].class);
                Exception[] exceptionHolder = new Exception[1];
                String result = (String) loadRecHisMethod.invoke(compatHelper, f, exceptionHolder);
                if (Logger.enabled) {
                    Log.i("CompatHelper", "loadUserInfo(), result=" + result);
                }
                if (exceptionHolder[0] != null) {
                    exceptionHolder[0].printStackTrace();
                }
                // The raw string, null included, goes straight to BaseJsonModel.fromJson; no JSON
                // parsing happens in this method itself, so JSONException is not caught here.
                return BaseJsonModel.fromJson(result, UserProfile.class);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Copies the bundled asset to a private file of the same name, replacing earlier contents.
     * Open or copy failures propagate to loadCompat, while close failures are ignored so that one
     * stream's close error cannot skip closing the other.
     */
    private void copyCompatApk() throws IOException {
        InputStream inputStreamOfCompatApk = null;
        FileOutputStream outputStream  = null;
        try {
            inputStreamOfCompatApk = context.getAssets().open("wecomics_compat.apk");
            outputStream = context.openFileOutput("wecomics_compat.apk", Context.MODE_PRIVATE);
            IoUtils.copyStream(inputStreamOfCompatApk, outputStream);
        } finally {
            if (inputStreamOfCompatApk != null) {
                try {
                    inputStreamOfCompatApk.close();
                } catch (IOException e) { //ignore
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) { //ignore
                }
            }
        }
    }

    /**
     * Returns one chapter item built from the helper's JSON object string, or null on any failure
     * or a null string.
     */
    public DownloadHistoryManager.ChapterItem loadDownloadChapterItem2(File file) {
        loadCompat();
        if (compatLoaded) {
            try {
                Method loadMethod = compatClass.getMethod("loadDownloadChapterItemAsJsonString", File.class, Exception[].class);
                Exception[] exceptionHolder = new Exception[1];
                String result = (String) loadMethod.invoke(compatHelper, file, exceptionHolder);
                if (Logger.enabled) {
                    Log.i("CompatHelper", "loadDownloadChapterItem(), result=" + result);
                }
                if (exceptionHolder[0] != null) {
                    exceptionHolder[0].printStackTrace();
                }
                if (result != null) {
                    return BaseJsonModel.fromJsonObject(new JSONObject(result), DownloadHistoryManager.ChapterItem.class);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Used by DownloadHistoryManager for its old-format history file; builds the list in the same
     * lazy way as loadReadHistory2, so an array with no objects yields null.
     */
    public LinkedList<DownloadHistoryManager.DownloadItem> loadDownloadHistory(File file) {
        loadCompat();
        if (compatLoaded) {
            try {
                Method loadMethod = compatClass.getMethod("loadDownloadHistoryAsJsonString", File.class, Exception[].class);
                Exception[] exceptionHolder = new Exception[1];
                String result = (String) loadMethod.invoke(compatHelper, file, exceptionHolder);
                if (Logger.enabled) {
                    Log.i("CompatHelper", "loadDownloadComics(), result=" + result);
                }
                if (exceptionHolder[0] != null) {
                    exceptionHolder[0].printStackTrace();
                }
                if (result != null) {
                    JSONArray jsonArray = new JSONArray(result);
                    int jsonCount = jsonArray.length();
                    LinkedList<DownloadHistoryManager.DownloadItem> downloadList = null;
                    for (int j = 0; j < jsonCount; ++j) {
                        Object item = jsonArray.get(j);
                        if (item instanceof JSONObject) {
                            if (downloadList == null) {
                                downloadList = new LinkedList<>();
                            }
                            downloadList.add(BaseJsonModel.fromJsonObject((JSONObject) item, DownloadHistoryManager.DownloadItem.class));
                        }
                    }
                    return downloadList;
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
