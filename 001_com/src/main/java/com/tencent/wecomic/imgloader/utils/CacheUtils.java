/*
 * Locates, sizes, clears and looks up the on-disk image cache. getImageCacheDir picks an
 * "ImageCacheDir" folder under external cache storage when it is mounted and writable, and under
 * internal cache storage otherwise. getSizeInBytes chooses the matching configured limit.
 * getCacheFile opens a Glide DiskLruCache over that folder and turns a URL into the same safe key
 * form used for data-cache entries. Storage availability is checked again on every call, so the
 * chosen folder and limit can change between calls.
 */
package com.tencent.wecomic.imgloader.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.config.AppConfigs;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;
import com.tencent.wecomic.util2.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class CacheUtils {
    /**
     * Folder name used under both cache roots, so the external and internal caches share one
     * layout.
     */
    public final static String IMAGE_CACHE_DIR = "ImageCacheDir";

    /*
       计算整个文件里面所有文件的总大小
     */
    public static long getFolderSize(File file) {
        long size = 0;
        try {
            // If file is not a readable directory, listFiles gives null and the loop throws; the
            // catch then returns whatever was summed so far, which is 0 for the top-level call.
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);

                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 判断外部存储空间是否可用
     */
    public static boolean isExternalCacheAvailable(Context context) {
        // Both conditions are needed: storage must be mounted, and getExternalCacheDir can still
        // return null or an unwritable folder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = context.getExternalCacheDir();
            return dir != null && dir.canWrite();
        }
        return false;
    }

    /**
     * The choice is made again on each call, so callers should not hold on to the result across
     * storage state changes.
     */
    public static File getImageCacheDir(Context context) {
        if (isExternalCacheAvailable(context)) {
            return new File(context.getExternalCacheDir(), IMAGE_CACHE_DIR);
        } else {
            return new File(context.getCacheDir(), IMAGE_CACHE_DIR);
        }
    }

    public static long getSizeInBytes(Context context) {
        int externalSize = AppConfigs.getInt("IMG_CACHE_SIZE_ON_EXTERNAL_STORAGE");
        int internalSize = AppConfigs.getInt("IMG_CACHE_SIZE_ON_INTERNAL_STORAGE");
        long size = isExternalCacheAvailable(context) ? externalSize : internalSize;
        // Shifting left by 20 multiplies by 1,048,576, so a configured value of 250 becomes
        // 262,144,000 bytes; the shift is done on a long so large values do not overflow int.
        return size << 20;
    }

    /**
     * Children are always deleted recursively with true; deleteThisPath only decides whether the
     * root itself goes. With false, the contents are cleared and the folder is kept.
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    for (File value : files) {
                        deleteFolderFile(value.getAbsolutePath(), true);
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory()) {
                        file.delete();
                    } else {
                        // A directory is removed only if the recursive pass emptied it, so a child
                        // that could not be deleted keeps its parent alive.
                        if (file.listFiles().length == 0) {
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static String getCacheSize(Context context) {
        // Measures whichever folder getImageCacheDir chooses right now, not necessarily the one
        // that was last written.
        return AppUtils.formatFileSize(getFolderSize(getImageCacheDir(context)));
    }

    public static int getAppLimitMemorySize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the per-app heap limit in megabytes.
        return activityManager.getMemoryClass();
    }

    /**
     * Synchronized because each call opens and closes its own DiskLruCache on the shared folder;
     * serializing the calls keeps two instances from using the journal at once.
     */
    public synchronized static File getCacheFile(Context context, String key) {
        File downloadFile = null;
        // Wraps the URL with an empty signature so the digest matches keys built for plain URL
        // loads with no extra signature.
        DataCacheKey originalKey = new DataCacheKey(new GlideUrl(key), EmptySignature.obtain());
        SafeKeyGenerator generator = new SafeKeyGenerator();
        String safeKey = generator.getSafeKey(originalKey);
        DiskLruCache diskLruCache = null;
        try {
            // Opens with version 1, one value per entry and the current size limit.
            diskLruCache = DiskLruCache.open(CacheUtils.getImageCacheDir(context), 1, 1, CacheUtils.getSizeInBytes(context));
            DiskLruCache.Value value = diskLruCache.get(safeKey);
            if (value != null) {
                // Index 0 is the only value slot, because the cache is opened with a value count
                // of 1.
                downloadFile = value.getFile(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (diskLruCache != null) {
                try {
                    diskLruCache.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return downloadFile;
    }

    public static boolean existInCache(Context context, String key) {
        File downloadFile = getCacheFile(context, key);
        return downloadFile != null;
    }

    public static boolean isSharpp(String imageName) {
        if (TextUtils.isEmpty(imageName))
            return false;
        // Locale.US keeps lowercasing independent of the device locale, so " Page.SHARPP " matches
        // after trimming.
        String name = imageName.trim().toLowerCase(Locale.US);
        return name.endsWith(".sharpp");
    }
}
