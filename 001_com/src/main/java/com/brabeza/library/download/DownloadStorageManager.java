/*
 * Writes download rows through one shared DownloadDatabaseHelper kept by a single manager
 * instance. updateItem, deleteItems2 and insertItem each hold the manager's lock while they write,
 * and they print any exception instead of throwing it.
 */
package com.brabeza.library.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.config.Logger;

class DownloadStorageManager {

    private static DownloadStorageManager instance;

    private DownloadDatabaseHelper helper;

    private DownloadStorageManager(Context context) {
        this.helper = DownloadDatabaseHelper.getInstance(context);
    }

    static DownloadStorageManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadStorageManager(context);
        }

        return instance;
    }

    /**
     * Writes made through the returned database do not take this manager's lock.
     */
    SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Updates the row whose _id equals id. The count of changed rows is dropped, so an id with no
     * row passes without notice.
     */
    void updateItem(long id, ContentValues values) {
        synchronized (this) {
            try {
                helper.getWritableDatabase().update(DownloadDatabaseHelper.TABLE,
                        values, "_id=" + id, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null or empty ids do nothing. Otherwise the ids are joined into one IN list, e.g. {3, 7, 9}
     * becomes (3,7,9), and deleted in a single statement.
     */
    void deleteItems2(long[] ids) {

        synchronized (this) {
            if (ids != null && ids.length > 0) {
                int size = ids.length;

                StringBuilder sb = new StringBuilder();
                sb.append("(");

                for (int i = 0; i < size; i++) {
                    sb.append(ids[i]);

                    if (i != size - 1) {
                        sb.append(",");
                    }
                }

                sb.append(")");

                try {
                    int n = helper.getWritableDatabase().delete(DownloadDatabaseHelper.TABLE,
                            "_id IN " + sb.toString(),
                            null);
                    Logger.log("DownloadStorageManager", "deleteItems(), " + n + " rows deleted");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the url, path and length arrays as text through DownloadUtils, along with the status,
     * extras 1 to 4 and updatedTime. downloadId, extra5 and the disk-derived fields are not
     * written. Returns the new row id, or -1 when the insert fails or throws.
     */
    long insertItem(DownloadItem item) {

        synchronized (this) {
            try {
                ContentValues values = new ContentValues();
                values.put("_url_array", DownloadUtils.toJsonArray(item.urls));
                values.put("_path_array", DownloadUtils.toJsonArray(item.paths));
                values.put("_length_array", DownloadUtils.toJsonLongArray(item.lengths));
                values.put("_download_status", item.status);
                values.put("_extra1", item.extra1);
                values.put("_extra2", item.extra2);
                values.put("_extra3", item.extra3);
                values.put("_extra4", item.extra4);
                values.put("_updated_time", item.updatedTime);

                return helper.getWritableDatabase().
                        insert(DownloadDatabaseHelper.TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return -1;
        }
    }
}
