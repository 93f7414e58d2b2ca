/*
 * Reads Java-serialized files of user info, read history, download history or a download chapter
 * and returns their content as JSON text built by each model's toJson. Each loader opens an
 * ObjectInputStream on the file, reads one object, casts it to the expected type, converts it, and
 * closes the stream in finally. Errors do not propagate: the caught exception goes into slot 0 of
 * the caller's array and the method returns null, as it also does when the file is missing.
 */
package com.tencent.wecomic.compat;

import android.util.Log;

import com.tencent.wecomic.DownloadChapterItem;
import com.tencent.wecomic.DownloadHistory;
import com.tencent.wecomic.ReadHistory;
import com.tencent.wecomic.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeComicsCompatHelper {

    private static final String TAG = "CompatHelper";

    /**
     * Created eagerly at class load; instances carry no state, so get() always returns this same
     * object.
     */
    private static WeComicsCompatHelper sInstance = new WeComicsCompatHelper();

    public static WeComicsCompatHelper get() {
        return sInstance;
    }

    /**
     * The exception array needs at least one element; slot 0 is written only on failure and never
     * cleared, so a value left there earlier survives a successful call.
     */
    public String loadUserInfoAsJsonString(File file, Exception[] exception) {
        if (file.exists()) {
            ObjectInputStream ois = null;
            String jsonString = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                // A file holding some other type throws ClassCastException here, which the catch
                // below records like any read error.
                final UserInfo userInfo = (UserInfo) ois.readObject();
                if (userInfo != null) {
                    final JSONObject obj = userInfo.toJson();
                    if (obj != null) {
                        jsonString = obj.toString();
                    }
                }
            } catch (Exception e) {
                exception[0] = e;
            } finally {
                if (ois != null) {
                    try {
                        // Close errors are swallowed so they never replace the result or the
                        // recorded exception.
                        ois.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            return jsonString;
        }
        return null;
    }

    public String loadReadHistoryAsJsonString(File file, Exception[] exception) {
        if (file.exists()) {
            ObjectInputStream ois = null;
            String jsonString = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                // Only the outer LinkedList type is checked by this cast; element casts happen at
                // each get, and a wrong element type throws ClassCastException there, which is
                // caught.
                final LinkedList<ReadHistory> history = (LinkedList<ReadHistory>) ois.readObject();
                LinkedList<ReadHistory> validHistory = history;
                // only the first element is checked for a usable format
                if (history != null && history.size() > 0) {
                    final ReadHistory element = history.get(0);
                    if (element == null || element.comic == null || element.progress == null) {
                        validHistory = null;
                    }
                }
                if (validHistory != null) {
                    int index, size;
                    size = validHistory.size();
                    final JSONArray arr = new JSONArray();
                    for (index = 0; index < size; ++index) {
                        final ReadHistory element = validHistory.get(index);
                        final JSONObject obj = (element != null) ? element.toJson() : null;
                        if (obj != null) {
                            arr.put(obj);
                        } else {
                            // Bad elements are logged and skipped, so after one skip, output
                            // position 2 holds list position 3.
                            Log.e(TAG, "loadReadHistoryAsJsonString(), invalid element at " + index);
                        }
                    }
                    jsonString = arr.toString();
                }
            } catch (Exception e) {
                exception[0] = e;
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            return jsonString;
        }
        return null;
    }

    public String loadDownloadHistoryAsJsonString(File file, Exception[] exception) {
        if (file.exists()) {
            ObjectInputStream ois = null;
            String jsonString = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                final LinkedList<DownloadHistory> history = (LinkedList<DownloadHistory>) ois.readObject();
                LinkedList<DownloadHistory> validHistory = history;
                // only the first element is checked for a usable format
                if (history != null && history.size() > 0) {
                    final DownloadHistory element = history.get(0);
                    // Same first-element test as the read history loader, but the required members
                    // are comic and chapters.
                    if (element == null || element.comic == null || element.chapters == null) {
                        validHistory = null;
                    }
                }
                if (validHistory != null) {
                    int index, size;
                    size = validHistory.size();
                    final JSONArray arr = new JSONArray();
                    for (index = 0; index < size; ++index) {
                        final DownloadHistory element = validHistory.get(index);
                        final JSONObject obj = (element != null) ? element.toJson() : null;
                        if (obj != null) {
                            arr.put(obj);
                        } else {
                            Log.e(TAG, "loadDownloadHistoryAsJsonString(), invalid element at " + index);
                        }
                    }
                    // Later elements are not checked for missing comic or chapters; their toJson
                    // simply omits those keys.
                    jsonString = arr.toString();
                }
            } catch (Exception e) {
                exception[0] = e;
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            return jsonString;
        }
        return null;
    }

    public String loadDownloadChapterItemAsJsonString(File file, Exception[] exception) {
        if (file.exists()) {
            ObjectInputStream ois = null;
            String jsonString = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                // Single object, converted like user info; a null toJson result returns null with
                // no exception recorded.
                final DownloadChapterItem downloadChapterItem = (DownloadChapterItem) ois.readObject();
                if (downloadChapterItem != null) {
                    final JSONObject obj = downloadChapterItem.toJson();
                    if (obj != null) {
                        jsonString = obj.toString();
                    }
                }
            } catch (Exception e) {
                exception[0] = e;
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            return jsonString;
        }
        return null;
    }
}
