/*
 * Keeps the downloads SQLite database behind one helper object that getInstance creates from the
 * application context. onCreate lays out one row per download, storing its url, path and length
 * arrays as text next to a status, four extra columns and an update time. The upgrade and
 * downgrade hooks leave existing data as it is.
 */
package com.brabeza.library.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DownloadDatabaseHelper extends SQLiteOpenHelper {

    private static DownloadDatabaseHelper instance;

    static final String TABLE = "_downloads";

    private DownloadDatabaseHelper(Context context) {
        // Schema version 2: SQLiteOpenHelper compares it with the stored version to decide between
        // onCreate, onUpgrade and onDowngrade.
        super(context, "_downloads.db", null, 2);
    }

    public static DownloadDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "(_id INTEGER "
                + "PRIMARY KEY, _url_array TEXT NOT NULL, _path_array TEXT NOT NULL, "
                + "_length_array TEXT NOT NULL, _download_status INTEGER DEFAULT "
                + "1, _extra1 INTEGER DEFAULT -1, "
                + "_extra2 INTEGER DEFAULT -1, _extra3 TEXT DEFAULT NULL, "
                + "_extra4 TEXT DEFAULT NULL, _updated_time INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * An empty override keeps SQLiteOpenHelper's default from running, since that default throws
     * on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
