/*
 * Keeps the current account's reading history as an in-memory list, newest first, backed by
 * per-user, per-locale files in app storage. loadLocal picks the files for a user and the current
 * locale, preferring the v2 JSON file and falling back to the older format read through
 * CompatBridge. Login, logout and user-switch callbacks reload it, as does the registered event
 * watcher. On login, guest history for every supported locale is merged into the user's files and
 * the merged entries are posted to the server on the shared pool. Callers edit the list with
 * addHistory or removeHistory and write it back with persistHistories.
 */
package com.tencent.wecomic;

import android.content.Context;
import android.util.Log;

import app.config.AppConfigs;
import app.config.IoUtils;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import com.tencent.wecomic.comic.data.ReadHistoryResponse;
import com.tencent.wecomic.comic.data.ServerResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadHistoryManager implements UserInfoManager.UserInfoListener {

    /**
     * Reloads from disk for whoever is the current user when the registered event arrives; kept in
     * a field so it lives as long as this manager.
     */
    private EventManager.Watcher observer = new EventManager.Watcher() {
        @Override
        public void onEvent(int event, Object... objects) {
            loadLocal(WeComicsApp.getInstance().getCurrentUser());
        }
    };

    /**
     * dataFile is the v2 JSON file and syncFile a marker file; both are set by loadLocal and stay
     * null until it has run.
     */
    private File dataFile;
    private File syncFile;
    private Context context;
    /**
     * Null until a load finds a file or addHistory creates it; getHistories turns null into an
     * empty list.
     */
    private LinkedList<UserSession> histories;

    ReadHistoryManager(Context context) {
        this.context = context;
        WeComicsApp.getInstance().getNetClient().register(104, observer);
    }

    /**
     * Checks the marker file that createDataFile makes, not the history data itself.
     */
    public boolean hasDataFile() {
        return syncFile != null && syncFile.exists();
    }

    /**
     * Requests page 1 with page_size 20 and replaces the local list only when the parsed response
     * is a string whose errorCode is 2; any other outcome leaves the list and files untouched.
     */
    public void fetchFromServer() {
        RequestBuilder builder = new RequestBuilder();
        builder.setUrl("/api/v1.6.0/Comic/readHistory/getComicList");
        builder.setHeaders(CommonHeaders.getInstance());
        HashMap<String, Object> params = new HashMap<>();
        params.put("page", 1);
        params.put("page_size", 20);
        builder.setParams(params);
        HttpCall call = builder.build();
        ResponseParser parser = new ResponseParser(call.execute2());
        Object obj = parser.parse();
        if (obj instanceof String) {
            String result = (String) obj;
            if (Logger.debugEnabled) {
                Logger.info("ReadHistoryManager", "Resp(v2/Comic/readHistory/getComicList) = " + result);
            }
            ReadHistoryResponse resp = ServerResponse.fromJson2(result, ReadHistoryResponse.class);
            // The two response lists are paired by index, each comic with its history entry, and
            // the count comes from readHistories.
            if (resp != null && resp.errorCode == 2) {
                int count = resp.readHistories.size();
                clearHistories();
                for (int i = 0; i < count; i++) {
                    UserSession session = new UserSession();
                    session.userAccount = resp.comics.get(i);
                    session.userProfile = resp.readHistories.get(i);
                    // atEnd appends, so the server's order is kept instead of being reversed by
                    // repeated inserts at the head.
                    addHistory(session, true);
                }
                persistHistories();
            }
        }
    }

    /**
     * Writes to the v2 file chosen by the last loadLocal; if no load has run or the list is null,
     * it only logs a warning.
     */
    public void persistHistories() {
        persistToFile2(histories, dataFile);
    }

    public void clearHistories() {
        if (histories != null) {
            histories.clear();
        }
    }

    /**
     * Creates the empty marker file that hasDataFile checks; an IOException or an already existing
     * file is ignored.
     */
    public void createDataFile() {
        if (syncFile != null) {
            try {
                syncFile.createNewFile();
            } catch (IOException e) {
                // Silently ignore
            }
        }
    }

    /**
     * For each supported locale, guest entries are pulled to the head of the user's list in their
     * own order, the user's v2 file is rewritten, and the guest files are deleted. Returns all
     * guest entries that were merged, for syncing to the server.
     */
    private ArrayList<UserSession> mergeGuestHistory(UserProfile userProfile) {
        if (Logger.debugEnabled) {
            Log.i("ReadHistoryManager", "mergeGuestReadHistoryToLoggedInUser");
        }
        ArrayList<UserSession> sessions = new ArrayList<>();
        for (String locale : WeComicsApp.getInstance().getSupportedLocales()) {
            if (Logger.debugEnabled) {
                Log.i("ReadHistoryManager", "Merge locale " + locale + "...");
            }
            LinkedList<UserSession> guestSessions = null;
            // Index 0 is the old-format file and index 1 the v2 file; v2 is preferred when both
            // exist.
            File[] guestFiles = getHistoryFiles(null, locale);
            File guestFile = guestFiles[0];
            File guestDataFile  = guestFiles[1];
            if (guestDataFile.exists()) {
                guestSessions = readHistoryFile(guestDataFile);
            } else if (guestFile.exists()) {
                guestSessions = readGuestHistory(guestFile);
            }

            LinkedList<UserSession> userSessions = null;
            File[] userFiles = getHistoryFiles(userProfile, locale);
            File userHistoryFile = userFiles[0];
            File userDataFile = userFiles[1];
            if (userDataFile.exists()) {
                userSessions = readHistoryFile(userDataFile);
            } else if (userHistoryFile.exists()) {
                userSessions = readGuestHistory(userHistoryFile);
            }


            if (guestSessions != null && guestSessions.size() > 0) {
                if (userSessions == null) {
                    userSessions = new LinkedList<>();
                }
                int addCount = guestSessions.size();
                // Walking the guest list from its end and adding each entry at the front leaves
                // the guest entries at the head in their original order. Example: guest [A,B] onto
                // user [C,A] gives [B,C,A], then [A,B,C]. The dedup removal relies on UserSession
                // equality.
                for (int i = addCount - 1; i >= 0; i--) {
                    UserSession session = guestSessions.get(i);
                    userSessions.remove(session); // dedup
                    userSessions.addFirst(session);
                }
                persistToFile2(userSessions, userDataFile);
                sessions.addAll(guestSessions);
                if (Logger.debugEnabled) {
                    Log.i("ReadHistoryManager", addCount + " histories merged under locale " + locale);
                }
            } else if (Logger.debugEnabled) {
                Log.i("ReadHistoryManager", "No histories to merge under locale " + locale);
            }

            // Guest files are deleted even when nothing was merged, so a later login does not
            // merge the same entries again.
            boolean deleted;
            if (guestDataFile.exists()) {
                deleted = guestDataFile.delete();
                if (!deleted) {
                    Logger.warn("ReadHistoryManager", "Delete guest file(v2) of read histories failed");
                }
            }
            if (guestFile.exists()) {
                deleted = guestFile.delete();
                if (!deleted) {
                    Logger.warn("ReadHistoryManager", "Delete guest file of read histories failed");
                }
            }
        }
        if (Logger.debugEnabled) {
            Log.i("ReadHistoryManager", "Total " + sessions.size() + " histories merged");
        }
        return sessions;
    }


    void registerWith(UserInfoManager manager) {
        manager.addListener(this);
    }

    /**
     * @return  移除的条目, 如果历史记录不存在返回null
     */
    public UserSession removeHistory(long comicId) {
        if (histories == null) {
            return null;
        }
        // Only the first entry with this comic id is removed, and the change is not written to
        // disk here.
        for (Iterator<UserSession> it = histories.iterator(); it.hasNext(); ) {
            UserSession session = it.next();
            if (session.userProfile.comicId == comicId) {
                it.remove();
                return session;
            }
        }
        return null;
    }

    /**
     * Returns [old-format file, v2 file, marker file] inside a directory named by the md5 of
     * "guest" or of the user id, and creates that directory if needed. The default locale uses
     * plain names; any other locale adds a suffix, for example "_read_history_v2_th" for "th".
     */
    private File[] getHistoryFiles(UserProfile user, String locale) {
        File dataDir = context.getFilesDir();
        File userHistoryDir;
        if (user == null) {
            userHistoryDir = new File(dataDir, IoUtils.md5("guest"));
        } else {
            userHistoryDir = new File(dataDir, IoUtils.md5(String.valueOf(user.userId)));
        }
        if (!userHistoryDir.exists()) {
            userHistoryDir.mkdirs();
        }
        String defaultLocale = AppConfigs.getString("DefaultLocale");
        File[] files = new File[3];
        if (locale.equals(defaultLocale)) {
            files[0] = new File(userHistoryDir, "_read_history");
            files[1] = new File(userHistoryDir, "_read_history_v2");
            files[2] = new File(userHistoryDir, "_synced");
        } else {
            files[0] = new File(userHistoryDir, "_read_history_" + locale);
            files[1] = new File(userHistoryDir, "_read_history_v2_" + locale);
            files[2] = new File(userHistoryDir, "_synced_" + locale);
        }
        return files;
    }

    /**
     * Posts on ThreadPools.executor, so initExecutor must have run first. The response is only
     * logged; an empty or null list sends nothing.
     */
    private void syncToServer(final ArrayList<UserSession> sessions) {
        if (sessions != null && sessions.size() > 0) {
            ThreadPools.executor.execute(new Runnable() {
                @Override
                public void run() {
                    RequestBuilder builder = new RequestBuilder();
                    builder.setUrl("v1/Comic/readHistory/sync");
                    builder.setMethod("POST");
                    builder.setHeaders(CommonHeaders.getInstance());
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("comic_info_list", serializeHistories(sessions));
                    builder.setParams(params);
                    HttpCall call = builder.build();
                    ResponseParser parser = new ResponseParser(call.execute2());
                    Object obj = parser.parse();
                    if (obj instanceof String) {
                        String result = (String) obj;
                        Logger.info("ReadHistoryManager", "Resp(v1/Comic/readHistory/sync) = " + result);
                    }
                }
            });
        } else {
            Logger.info("ReadHistoryManager", "No history, skip");
        }
    }

    /**
     * Each item is [comic id, chapter id, time]; the time is the sync time in seconds, not when the
     * item was read.
     */
    private String serializeHistories(ArrayList<UserSession> sessions) {
        JSONArray ja = new JSONArray();
        for (UserSession session : sessions) {
            JSONArray jItem = new JSONArray();
            jItem.put(session.userProfile.comicId);
            jItem.put(session.userProfile.chapterId);
            jItem.put(System.currentTimeMillis() / 1000); // TimeStamp
            ja.put(jItem);
        }
        return ja.toString();
    }

    /**
     * Returns null if the file can't be read or is not a JSON array, and also when any item throws
     * JSONException while being read. Items that are not objects are skipped with an error log.
     */
    private LinkedList<UserSession> readHistoryFile(File dataFile) {
        String history = IoUtils.readFileToString(dataFile);
        if (history != null) {
            try {
                JSONArray ja = new JSONArray(history);
                int count = ja.length();
                LinkedList<UserSession> sessions = new LinkedList<>();
                for (int i = 0; i < count; i++) {
                    JSONObject jObj = ja.optJSONObject(i);
                    if (jObj != null) {
                        sessions.add(BaseJsonModel.fromJsonObject(jObj, UserSession.class));
                    } else {
                        Logger.error("ReadHistoryManager", "Invalid item at " + i + " of read history file(v2)");
                    }
                }
                return sessions;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void addHistory(UserSession session) {
        addHistory(session, false);
    }

    /**
     * Matching is by comic id. An existing entry is updated with copyFrom and moved to the head
     * even when atEnd is true, so a comic added through here appears once; only new entries follow
     * atEnd.
     */
    public void addHistory(UserSession session, boolean atEnd) {
        if (histories == null) {
            histories = new LinkedList<>();
        }
        int prevCount = histories.size();
        for (int i = 0; i < prevCount; i++) {
            UserSession s0 = histories.get(i);
            if (s0.userProfile.comicId == session.userAccount.comicId) {
                s0.copyFrom(session);
                if (i != 0) {
                    Logger.info("ReadHistoryManager", "Update historical item at pos " + i + ", and bring it to head");
                    histories.remove(i);
                    histories.addFirst(s0);
                } else {
                    Logger.info("ReadHistoryManager", "Historical item is already at head, just update");
                }
                return;
            }
        }
        if (atEnd) {
            histories.addLast(session);
        } else {
            histories.addFirst(session);
        }
    }

    @Override
    public void onLogout(UserProfile user) {
        Logger.info("ReadHistoryManager", "User logged out, read history file switches to guest");
        loadLocal(null);
    }

    @Override
    public void onUserSwitched(UserProfile oldUser, UserProfile newUser) {
        loadLocal(newUser);
    }

    @Override
    public void onLogin(UserProfile user) {
        // Merging runs before loadLocal, so the reload reads user files that already hold the
        // guest entries; only the merged guest entries go to the server.
        ArrayList<UserSession> merged = mergeGuestHistory(user);
        loadLocal(user);
        syncToServer(merged);
    }

    /**
     * Clears the old list first. A readable v2 file wins and the old-format file is then deleted;
     * otherwise the old file is read. If neither loads, histories stays empty, or null if it was
     * never created.
     */
    void loadLocal(UserProfile user) {
        if (histories != null) {
            histories.clear();
        }

        File[] files = getHistoryFiles(user, WeComicsApp.getInstance().getLocaleTag());
        File v1File = files[0];
        dataFile = files[1];
        syncFile = files[2];
        if (Logger.debugEnabled) {
            Log.i("ReadHistoryManager", "Sync file = " + syncFile.getPath());
            Log.i("ReadHistoryManager", "Data file = " + v1File.getPath());
            Log.i("ReadHistoryManager", "Data file(v2) = " + dataFile.getPath());
        }
        LinkedList<UserSession> sessions = null;
        if (dataFile.exists()) {
            sessions = readHistoryFile(dataFile);
        }
        if (sessions != null) {
            if (Logger.debugEnabled) {
                Log.i("ReadHistoryManager", "loadLocalReadHistories(), load read histories successfully from v2 file");
            }
            histories = sessions;
            if (v1File.exists()) {
                if (Logger.debugEnabled) {
                    Log.i("ReadHistoryManager", "loadLocalReadHistories(), old file exists, time to delete it from storage safely");
                }
                boolean deleted = v1File.delete();
                if (!deleted) {
                    Logger.warn("ReadHistoryManager", "Failed to delete old read histories file");
                }
            }
        } else if (v1File.exists()) {
            if (Logger.debugEnabled) {
                Log.i("ReadHistoryManager", "loadLocalReadHistories(), v2 file does not exist, load from old one");
            }
            histories = readGuestHistory(v1File);
        }
        if (Logger.debugEnabled) {
            Log.i("ReadHistoryManager", "Load histories: " + (histories != null ? histories.size() + " items" : "null"));
        }
    }

    private LinkedList<UserSession> readGuestHistory(File v1File) {
        return CompatBridge.getInstance(context).loadReadHistory2(v1File);
    }

    public UserSession findHistory(long comicId) {
        if (histories != null) {
            for (UserSession session : histories) {
                if (session.userProfile.comicId == comicId) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Entries that are null or serialize to null are skipped. A JSONException stops the loop, but
     * the items built so far are still written. The i < size check stops the loop from reading
     * past the end if the list shrinks meanwhile.
     */
    private void persistToFile2(LinkedList<UserSession> sessions, File pFile) {
        if (sessions != null && pFile != null) {
            JSONArray ja = new JSONArray();
            final int count = sessions.size();
            try {
                for (int i = 0; i < count; i++) {
                    if (i < sessions.size()) {
                        UserSession session = sessions.get(i);
                        if (session != null) {
                            JSONObject sObj = session.toJsonObject();
                            if (sObj != null) {
                                ja.put(sObj);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (IoUtils.writeStringToFile(pFile, ja.toString())) {
                Logger.info("ReadHistoryManager", "persistToFile(), " + ja.length() + " items persisted");
            } else {
                Logger.error("ReadHistoryManager", "persistToFile(), " + ja.length() + " items has failed to be persisted");
            }
        } else {
            Logger.warn("ReadHistoryManager", "persistToFile(), null list or null file");
        }
    }

    /**
     * Returns a copy, so callers can't change the internal list, and an empty list instead of
     * null.
     */
    public ArrayList<UserSession> getHistories() {
        return (histories != null) ? new ArrayList<>(histories) : new ArrayList<>();
    }
}
