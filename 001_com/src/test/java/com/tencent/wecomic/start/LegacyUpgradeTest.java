package com.tencent.wecomic.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ReadHistory;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.model.ComicInfo;
import com.tencent.wecomic.model.ReadProgress;
import com.tencent.wecomic.testing.AppTestBase;

import app.config.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * A first start on a device where an old version left its data: the data upgrade runs before the
 * splash (the downloads database's rows are converted) and the old read history, read through the
 * legacy-data classes (CompatBridge), shows in the Library.
 */
@Config(application = LegacyUpgradeTest.OldInstall.class)
public class LegacyUpgradeTest extends AppTestBase {

    /** The app where an old version left its files: they are on the device before it starts. */
    public static class OldInstall extends WeComicsApp {
        /**
         * The old files are written before super.onCreate, so they are already on the device when
         * the app's own start code first runs.
         */
        @Override
        public void onCreate() {
            try {
                ReadHistory history = new ReadHistory();
                history.comic = new ComicInfo();
                history.comic.id = 3;
                // The stored keys' positions are the format (002's field names are not their
                // meanings): key 4 is the title, key 3 of the progress the chapter's number.
                history.comic.cover = "Iron Garden";
                history.progress = new ReadProgress();
                history.progress.comicId = 3;
                history.progress.chapterId = 302;
                history.progress.pageIndex = 2;
                // The old history file sits in a folder named by IoUtils.md5 of "guest".
                File dir = new File(getFilesDir(), IoUtils.md5("guest"));
                dir.mkdirs();
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "_read_history")))) {
                    // The file holds one serialized LinkedList with a single entry.
                    out.writeObject(new LinkedList<>(java.util.Collections.singletonList(history)));
                }
            } catch (Exception e) {
                // A failed write fails the test here, not later as an app that starts without old
                // data.
                throw new AssertionError(e);
            }
            // The old downloads database: the old table layout and one row, for the upgrade to
            // convert.
            SQLiteDatabase db = openOrCreateDatabase("_downloads.db", 0, null);
            db.execSQL("CREATE TABLE _downloads(_id INTEGER PRIMARY KEY, _url_array TEXT NOT NULL, _path_array TEXT NOT NULL,"
                    + " _length_array TEXT NOT NULL, _download_status INTEGER DEFAULT 1, _extra1 INTEGER DEFAULT -1,"
                    + " _extra2 INTEGER DEFAULT -1, _extra3 TEXT DEFAULT NULL, _extra4 TEXT DEFAULT NULL, _updated_time INTEGER DEFAULT 0)");
            db.execSQL("INSERT INTO _downloads(_id, _url_array, _path_array, _length_array, _download_status) VALUES (7,"
                    + " '[\"http://cdn.old/c/3/1.png\",\"http://cdn.old/c/3/2.png\"]', '[\"/old/3/1.png\",\"/old/3/2.png\"]', '[10,10]', 8)");
            // Version 2 marks the database as the one the old version left.
            db.setVersion(2);
            db.close();
            super.onCreate();
        }
    }

    @Test
    public void firstStartUpgradesTheOldData() {
        MainActivity main = startApp();

        try (Cursor row = main.openOrCreateDatabase("_downloads.db", 0, null)
                .rawQuery("SELECT _url_array, _extra3, _extra4 FROM _downloads WHERE _id = 7", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("[\"1.png\",\"2.png\"]", row.getString(0));
            assertEquals("http://cdn.old/c/3/\n/old/3/", row.getString(1));
            assertEquals("1", row.getString(2));
        }

        // The old history was read in under comic id 3.
        assertNotNull(WeComicsApp.getInstance().getUserSession().findHistory(3));
        main.findViewById(R.id.btn_main_tab_library).performClick();
        idle(2000);
        String library = texts(main.getWindow().getDecorView());
        // The title is the value stored in cover above, and Ep. 2 is the chapter number the
        // progress stored.
        assertTrue(library, library.contains("Iron Garden") && library.contains("Continue Ep. 2"));
    }
}
