/*
 * Runs a bound Android service that keeps an in-memory list of multi-file download records, backed
 * by the `_downloads` SQLite table, and starts and stops download tasks on a pool of three
 * threads. It reports every change to registered clients over Messenger. Client requests arrive as
 * Messages on a dedicated request thread, where RequestHandler dispatches them by `what` to
 * methods that read and change the shared record collections and the running-task table. Task
 * callbacks feed lengths and status back into the same records, and a copy of each changed record
 * goes to every client whose conditions match it. Records are loaded once on a pool thread at
 * creation. The request thread then sets `loaded`, replays any download or database-upgrade
 * request that arrived early, and sends message 1 to registered clients. File deletion, row
 * deletion and the replies for deletions run on a second handler thread, so each waits behind
 * those posted before it.
 */
package com.brabeza.library.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.config.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Client requests, the follow-up to loading and runnables given to post all run on
 * requestHandler's single thread, one at a time and in arrival order.
 */
public class DownloadService extends Service implements DownloadTaskListener {

    /**
     * Fifteen seconds in milliseconds. scheduleDestroyCheck reposts the check with this delay each
     * time a task leaves runningTasks through a pause, error, cancel or last-file callback.
     */
    private static final int DESTROY_DELAY = 15 * 1000;   // delay before checking whether the service is still needed

    /**
     * Handler on the request thread. Every client Message, the runnable posted after loading and
     * anything given to post run here.
     */
    private RequestHandler requestHandler;
    /**
     * Handler on a second thread that deletes files and database rows and sends the replies for
     * deletions, so that disk work does not hold up the request thread.
     */
    private DeleteHandler deleteHandler;
    /**
     * An upgrade request that arrived before loading finished. initialize replays it with
     * pendingCurrentVersion and pendingTargetVersion once records are loaded. Each early request
     * overwrites all three fields, so only the latest one is kept.
     */
    private Messenger pendingUpgradeMessenger;
    private int pendingCurrentVersion;
    private int pendingTargetVersion;
    /**
     * Created on the first bind and reused afterwards, so every client that binds gets the same
     * binder, which delivers to requestHandler.
     */
    private Messenger clientMessenger;
    /**
     * Built with the no-argument Handler constructor in onCreate, so it runs on the main thread's
     * looper, where the system calls onCreate.
     */
    private DestroyHandler destroyHandler;
    //
    private DownloadExecutor executor = new DownloadExecutor();
    /**
     * Tasks handed to the executor, keyed by download id, whether running or still queued. An id
     * enters in startTask2 or startPendingDownload. It leaves on a successful queue removal or
     * through the pause, error, cancel, finish or last-file callbacks. Its size gates database
     * upgrades and the destroy check.
     */
    private HashMap<Long, DownloadTask> runningTasks = new HashMap<>();
    //
    private ArrayList<PendingDownload> pendingDownloads;
    /**
     * Storage helper obtained once per service. It supplies the SQLiteDatabase, inserts new rows
     * and deletes rows by id.
     */
    private DownloadStorageManager database;

    /**
     * For improving retrieval performance.
     */
    private HashMap<Long, DownloadItem> recordsMap = new HashMap<>();

    /**
     * For improving retrieval performance.
     */
    private ArrayList<DownloadItem> recordsList = new ArrayList<>();

    /**
     * Tells whether download records has been loaded from database.
     * This does not indicate whether the db is upgraded or not.
     */
    boolean loaded;

    /**
     * Client registrations.
     */
    private ArrayList<ClientRegistration> clients = new ArrayList<>();

    /**
     * Tells whether a client is bound to the service.
     */
    private boolean inUse;

    /**
     * Pairs a client's reply Messenger with the Bundle it sent when it registered. That Bundle's
     * `_keys`, `_value<i>` and `_filled_flags` entries filter and shape every notification the
     * client receives.
     */
    private static class ClientRegistration {
        Bundle conditions;
        Messenger messenger;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Logger.enabled) {
            Logger.debug("DownloadService", "onBind");
        }
        // DestroyHandler reads this flag when its check fires, and while it is true the check
        // returns early.
        inUse = true;

        // The service should not be stopped when there are clients.
        destroyHandler.removeCallbacksAndMessages(null);

        if (clientMessenger == null) {
            clientMessenger = new Messenger(requestHandler);
        }
        return clientMessenger.getBinder();
    }

    /**
     * Order matters: both handler threads and the destroy handler must exist before initialize,
     * because the loading job ends by posting to requestHandler. Task callbacks also call
     * scheduleDestroyCheck, which needs destroyHandler.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Logger.enabled) {
            Logger.debug("DownloadService", "onCreate()");
        }

        // Each HandlerThread is started before its looper is read, because getLooper blocks until
        // the thread has prepared its looper.
        HandlerThread thread = new HandlerThread("download_service_request_thread");
        thread.start();
        requestHandler = new RequestHandler(thread.getLooper(), this);
        //
        HandlerThread thread2 = new HandlerThread("download_service_thread2");
        thread2.start();
        deleteHandler = new DeleteHandler(thread2.getLooper(), this);
        //
        destroyHandler = new DestroyHandler(this);
        //
        database = DownloadStorageManager.getInstance(this);
        //
        initialize();
    }

    /**
     * quitSafely still delivers messages that are already due before the looper stops, including
     * the pause-all message sent just before it. Messages posted later are dropped.
     * executor.shutdown lets submitted tasks finish but accepts no new ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Logger.enabled) {
            Logger.debug("DownloadService", "onDestroy");
        }

        // This state is only logged, and destruction goes on even if a client is still marked as
        // bound.
        if (inUse) {
            Logger.warn("DownloadService", "Service is in use when it is asked to stop");
        }

        // Pause all tasks
        requestHandler.sendEmptyMessage(9);
        requestHandler.getLooper().quitSafely();
        deleteHandler.getLooper().quitSafely();
        executor.shutdown();
    }

    /**
     * A start request only cancels the pending destroy check. START_NOT_STICKY means the system
     * does not recreate the service after killing it unless new start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.enabled) {
            Logger.debug("DownloadService", "onStartCommand, startId=" + startId);
        }
        destroyHandler.removeCallbacksAndMessages(null);
        return START_NOT_STICKY;
    }

    /**
     * Returning false asks the system not to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (Logger.enabled) {
            Logger.debug("DownloadService", "onUnbind");
        }
        inUse = false;
        return false;
    }

    /**
     * Any earlier pending check is removed first, so at most one check is queued and it fires
     * DESTROY_DELAY after the most recent call.
     */
    private void scheduleDestroyCheck() {
        destroyHandler.removeCallbacksAndMessages(null);
        destroyHandler.sendEmptyMessageDelayed(DestroyHandler.MSG_DESTROY, DESTROY_DELAY);
    }

    /**
     * Handles the delayed check posted by scheduleDestroyCheck. Each message reads inUse and
     * runningTasks at the moment it runs, not when it was posted, and stops at the first condition
     * that holds, logging which one it was.
     */
    private static class DestroyHandler extends Handler {

        static final int MSG_DESTROY = 0;

        private WeakReference<DownloadService> serviceRef;

        DestroyHandler(DownloadService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService service = serviceRef.get();
            if (service == null) {
                Logger.error("DownloadService", "DestroyHandler.handleMessage(), service was destroyed");
                return;
            }

            Logger.debug("DownloadService", "DestroyHandler.handleMessage(), remain task count " + service.runningTasks.size());

            if (service.inUse) {
                Logger.debug("DownloadService", "DestroyHandler.handleMessage(), service is in use, skip");
                return;
            }

            if (service.runningTasks.size() > 0) {
                Logger.debug("DownloadService", "DestroyHandler.handleMessage(), there are downloading tasks running in service, skip");
                return;
            }
        }
    }

    /**
     * Runs on a pool thread, started by initialize. If the database cannot be opened or the query
     * throws, cursor stays null, and loadRecordsFromCursor then logs and returns, leaving both
     * record collections empty.
     */
    private void loadRecordsFromDatabase() {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = database.getDatabase();
            cursor = db.rawQuery("SELECT * FROM _downloads", null);
        } catch (Exception e) {
            Logger.error("DownloadService", e.getMessage());
        }

        loadRecordsFromCursor(db, cursor);

        // closeCursor catches and prints any exception thrown while closing.
        closeCursor(cursor);

        if (Logger.enabled) {
            Logger.debug("DownloadService", "loadDownloadRecordsFromDatabase() load " + recordsMap.size() + " records");
        }
    }

    /**
     * Loading runs on the executor, so it holds one of the three pool threads until it ends.
     * Everything after loading is posted to requestHandler, so that the loaded flag and the
     * replays run on the same thread as the client requests that read them.
     */
    private void initialize() {
        executor.execute(() -> {

            long start = System.currentTimeMillis();
            loadRecordsFromDatabase();
            long finish = System.currentTimeMillis();

            if (Logger.enabled) {
                Logger.debug("DownloadService", "loadDownloadRecordsFromDatabase() cost " + (finish - start) + " ms");
            }

            // Records loaded, now switch to service thread
            requestHandler.post(() -> {

                // From here on, startTaskWithUrls2 and upgradeDatabase act at once instead of
                // storing their request for later.
                loaded = true;

                // Check pending upgrade command from client
                if (pendingUpgradeMessenger != null) {
                    if (Logger.enabled) {
                        Logger.debug("DownloadService", "Found pending db upgrade command");
                    }
                    // A replayed upgrade passes false, so its progress is reported over the 50 to
                    // 100 range. It skips the running-task check in upgradeDatabase and runs
                    // before the pending downloads below are started.
                    doUpgradeDatabase(false, pendingCurrentVersion, pendingTargetVersion, pendingUpgradeMessenger);
                } else {
                    if (Logger.enabled) {
                        Logger.debug("DownloadService", "No pending db upgrade command");
                    }
                }

                // Now start all downloads requested before the records were loaded
                if (pendingDownloads != null) {
                    if (Logger.enabled) {
                        Logger.debug("DownloadService", "Found " + pendingDownloads.size() + " pending download objects");
                    }
                    Iterator<PendingDownload> iterator = pendingDownloads.iterator();
                    while (iterator.hasNext()) {
                        PendingDownload task = iterator.next();
                        startPendingDownload(task);
                    }
                    // Nothing adds to this list again, because startTaskWithUrls2 only queues
                    // while loaded is false and loaded is never reset.
                    pendingDownloads.clear();
                    pendingDownloads = null;
                } else {
                    if (Logger.enabled) {
                        Logger.debug("DownloadService", "No pending download objects");
                    }
                }

                // Notify all the clients that it's ok to start sending other commands.
                notifyClientsReady();

            });
        });
    }

    /**
     * Sends an empty message with what 1 to every registered client and logs any failed send
     * without stopping the loop. registerClient sends the same message to clients that register
     * after loading, so a client receives it whether it registered before or after loading
     * finished.
     */
    private void notifyClientsReady() {
        // Notify all the clients that it's ok to start sending other commands.
        int n = clients.size();
        for (int i = 0; i < n; ++i) {
            ClientRegistration r = clients.get(i);
            Messenger client = r.messenger;

            Message msg = Message.obtain();
            msg.what = 1;
            try {
                client.send(msg);
            } catch (RemoteException e) {
                Logger.error("DownloadService", e.getMessage());
            }
        }
    }

    /**
     * Turns each row into a DownloadItem and adds it to both recordsList and recordsMap in cursor
     * order. Rows with unusable arrays are skipped and later deleted from the table. Rows left at
     * status 3 are loaded as 2 and rewritten in the table, since a freshly created service has no
     * task for any row.
     */
    private void loadRecordsFromCursor(SQLiteDatabase db, Cursor cursor) {
        if (cursor == null) {
            Logger.error("DownloadService", "loadDownloadRecordsFromDatabase(), cursor is null");
            return;
        }

        // Column indexes are looked up once, before the loop. A column missing from the result
        // yields -1.
        int i_id = cursor.getColumnIndex("_id");
        int i_urls = cursor.getColumnIndex("_url_array");
        int i_paths = cursor.getColumnIndex("_path_array");
        int i_lengths = cursor.getColumnIndex("_length_array");
        //
        int i_status = cursor.getColumnIndex("_download_status");
        //
        int i_extra1 = cursor.getColumnIndex("_extra1");
        int i_extra2 = cursor.getColumnIndex("_extra2");
        int i_extra3 = cursor.getColumnIndex("_extra3");
        int i_extra4 = cursor.getColumnIndex("_extra4");
        //
        int i_updatedTime = cursor.getColumnIndex("_updated_time");

        // Records still marked as downloading are corrected to paused.
        ArrayList<Long> correctList = new ArrayList<>();
        HashSet<Long> invalidList = new HashSet<>();

        while (cursor.moveToNext()) {
            long id = cursor.getLong(i_id);
            String urls = cursor.getString(i_urls);
            String paths = cursor.getString(i_paths);
            String lengths = cursor.getString(i_lengths);
            int status = cursor.getInt(i_status);
            //
            long extra1 = cursor.getLong(i_extra1);
            long extra2 = cursor.getLong(i_extra2);
            String extra3 = cursor.getString(i_extra3);
            String extra4 = cursor.getString(i_extra4);
            //
            long updatedTime = cursor.getLong(i_updatedTime);
            //
            String[] arrayUrls = DownloadUtils.jsonToArray(String.class, urls);
            String[] arrayPaths = DownloadUtils.jsonToArray(String.class, paths);
            long[] arrayLengths = DownloadUtils.jsonToLongArray(lengths);

            // === Fill in records === //
            boolean invalid = arrayUrls == null || arrayPaths == null || arrayLengths == null
                    || arrayUrls.length <= 0 || arrayUrls.length != arrayPaths.length || arrayUrls.length != arrayLengths.length;
            // A row is unusable when any array fails to parse, the url array is empty, or the
            // three arrays differ in length. For example, 3 urls, 3 paths and 2 lengths is
            // skipped, and its id is collected for deleteInvalidRecords.
            if (invalid) {
                Logger.warn("DownloadService", "Download item " + id + " is invalid");
                invalidList.add(id);
                continue;
            }

            String pathPrefix = null;
            String urlPrefix = null;
            // When extra4 is "1", extra3 holds the url prefix and the path prefix separated by "\n".
            if (extra4 != null && extra4.equals("1") && extra3 != null) {
                int index = extra3.indexOf("\n");
                // Only the first newline splits: with extra3 "A\nB", urlPrefix is "A" and
                // pathPrefix is "B". Without a newline both prefixes stay null and the stored
                // arrays are used as they are.
                if (index != -1) {
                    urlPrefix = extra3.substring(0, index);
                    pathPrefix = extra3.substring(index + 1);
                }
            }

            int count = arrayUrls.length;

            // An empty prefix leaves the entries unchanged. Otherwise the prefix is prepended to
            // every entry, so a stored url "x/1" with prefix "p/" becomes "p/x/1".
            if (urlPrefix != null && urlPrefix.length() > 0) {
                for (int i = 0; i < count; ++i) {
                    arrayUrls[i] = urlPrefix + arrayUrls[i];
                }
            }
            if (pathPrefix != null && pathPrefix.length() > 0) {
                for (int i = 0; i < count; ++i) {
                    arrayPaths[i] = pathPrefix + arrayPaths[i];
                }
            }

            // Records still marked as downloading are corrected to paused.
            if (status == 3) {
                // Status 3 is the value onTaskStarted sets, and 2 is the value onTaskPaused sets.
                // The id is collected so that correctInvalidRecords writes the new status to the
                // table as well.
                status = 2;
                correctList.add(id);
            }

            DownloadItem record = new DownloadItem();
            record.downloadId = id;
            record.urls = arrayUrls;
            record.paths = arrayPaths;
            record.lengths = arrayLengths;
            record.status = status;
            record.extra1 = extra1;
            record.extra2 = extra2;
            record.extra3 = extra3;
            record.extra4 = extra4;
            record.updatedTime = updatedTime;
            //
            record.filledFlags = ~((1 << 10) | (1 << 11) | (1 << 12) | (1 << 13));

            // The filledFlags value just set has every bit on except bits 10 to 13: 1024 + 2048 +
            // 4096 + 8192 = 15360, and ~15360 = -15361.
            recordsList.add(record);
            recordsMap.put(id, record);
        }

        // Both table changes run on the same database handle after the cursor has been read to the
        // end. Their failures are printed and do not stop loading.
        correctInvalidRecords(db, correctList);

        deleteInvalidRecords(db, invalidList);
    }

    /**
     * Deletes every collected id with one statement. A comma follows each id except the one at
     * position count - 1, so the ids {4, 9} give the clause `_id IN (4,9)`, in the set's iteration
     * order. An empty set issues no statement.
     */
    private void deleteInvalidRecords(SQLiteDatabase db, HashSet<Long> ids) {
        int count = ids.size();
        if (count > 0) {
            if (Logger.enabled) {
                Logger.debug("DownloadService", "Got " + count + " invalid to delete");
            }
            // Build IN target
            StringBuilder ss = new StringBuilder();
            ss.append("(");
            //
            Iterator<Long> iterator = ids.iterator();
            for (int i = 0; iterator.hasNext(); ++i) {
                ss.append(iterator.next());
                if (i != count - 1) {
                    ss.append(",");
                }
            }
            //
            ss.append(")");

            try {
                int rows = db.delete("_downloads", "_id IN " + ss.toString(), null);
                Logger.debug("DownloadService", rows + " records deleted");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets `_download_status` to 2 for every listed id with one UPDATE. The id list is built the
     * same way as in deleteInvalidRecords, but from an ArrayList, so ids keep cursor order. An
     * empty list issues no statement.
     */
    private void correctInvalidRecords(SQLiteDatabase db, ArrayList<Long> correctList) {
        int count = correctList.size();
        if (count > 0) {
            if (Logger.enabled) {
                Logger.debug("DownloadService", "Got " + count + " records to be corrected");
            }
            // Build IN target
            StringBuilder ss = new StringBuilder();
            ss.append("(");
            for (int i = 0; i < count; ++i) {
                ss.append(correctList.get(i));
                if (i != count - 1) {
                    ss.append(",");
                }
            }
            ss.append(")");

            ContentValues values = new ContentValues();
            values.put("_download_status", 2);
            try {
                int rows = db.update("_downloads", values, "_id IN " + ss.toString(), null);
                Logger.debug("DownloadService", rows + " records corrected");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the request thread and dispatches each client Message by its what value. Because one
     * looper handles all of them, each request, including any wait inside pauseTask2 or
     * pauseTasksAndWait2, ends before the next one starts.
     */
    private static final class RequestHandler extends Handler {

        private WeakReference<DownloadService> serviceRef;

        private RequestHandler(Looper looper, DownloadService service) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService service = serviceRef.get();

            // Once the service has been collected, the message is only logged.
            if (service == null) {
                Logger.error("DownloadService", "Received msg from client, but service is destroyed");
                return;
            }

            // Codes 4 and 6 share startTask2. Code 33 resumes a list of ids, 30 pauses every
            // record that matches the conditions, and 32 pauses a list and replies once the tasks
            // have been waited on.
            switch (msg.what) {
                case 13:
                    Logger.debug("DownloadService", "Client requests deleting download items");
                    service.deleteItems(msg);
                    break;
                case 23:
                    Logger.debug("DownloadService", "Client requests deleting download items by conditions");
                    service.deleteItemsByConditions(msg);
                    break;
                case 20:
                    service.startTaskWithUrls2(msg);
                    break;
                case 22:
                    respondItemsByConditions(service, msg);
                    break;
                case 40:
                    respondItem(service, msg);
                    break;
                case 30:
                    Logger.debug("DownloadService", "Client requests pausing tasks by conditions");
                    // With no `_keys` this pauses every record, because findItemsByConditions then
                    // returns the whole list. pauseTask2 changes only runningTasks and record
                    // fields, so the list is not altered while it is iterated.
                    ArrayList<DownloadItem> list = service.findItemsByConditions(msg.getData());
                    Iterator<DownloadItem> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        DownloadItem r = iterator.next();
                        service.pauseTask2(r.downloadId);
                    }
                    break;
                case 9:
                    service.pauseAllTasks();
                    break;
                case 32:
                    pauseAndWait(service, msg);
                    break;
                case 5:
                    service.pauseTask2(msg.getData().getLong("_id"));
                    break;
                case 4:
                case 6:
                    service.startTask2(msg.getData().getLong("_id"));
                    break;
                case 33:
                    Logger.debug("DownloadService", "Client requests resuming task list");
                    // `_id_list` is a long[]. A missing list is logged and ignored, while an empty
                    // one starts nothing.
                    long[] ids = msg.getData().getLongArray("_id_list");
                    if (ids != null) {
                        for (long id : ids) {
                            service.startTask2(id);
                        }
                    } else {
                        Logger.warn("DownloadService", "Clients requests resuming task list, but '_id_list' field is not specified");
                    }
                    break;
                case 10:
                    service.startAllTasks();
                    break;
                case 7:
                    service.cancelTask(msg.getData().getLong("_id"));
                    break;
                case 8:
                    service.cancelAllTasks();
                    break;
                case 3:
                    respondAllItems(service, msg);
                    break;
                case 103:
                    registerClient(service, msg);
                    break;
                case 104:
                    unregisterClient(service, msg);
                    break;
                case 1000:
                    Logger.debug("DownloadService", "Client requests updating db");
                    // arg1 and arg2 carry the current and target versions. The reply Messenger
                    // receives progress messages (2001) and one final result (2000).
                    service.upgradeDatabase(msg.arg1, msg.arg2, msg.replyTo);
                    break;
                default:
                    Logger.error("DownloadService", "Skip unknown message " + msg.what);
            }
        }

        /**
         * Replies with what 102 and the caller's `_request_id`, which defaults to 0, only after
         * pauseTasksAndWait2 returns, so the client can match the reply to its request. No reply
         * is sent when `_id_list` is missing.
         */
        private void pauseAndWait(DownloadService service, Message msg) {
            Logger.debug("DownloadService", "Client requests pausing tasks and wait them to die");

            Bundle data = msg.getData();
            long[] ids = data.getLongArray("_id_list");
            int requestId = data.getInt("_request_id");

            if (ids != null) {
                service.pauseTasksAndWait2(ids);

                if (msg.replyTo != null) {
                    Message message = Message.obtain(null, 102);
                    message.getData().putInt("_request_id", requestId);
                    try {
                        msg.replyTo.send(message);
                    } catch (RemoteException e) {
                        Logger.error("DownloadService", e.getMessage());
                    }
                } else {
                    Logger.warn("DownloadService", "Client requests pausing tasks, with no Message.replyTo specified");
                }
            } else {
                Logger.warn("DownloadService", "Client requests pausing tasks, but '_id_list' field is not specified");
            }
        }

        /**
         * The whole data Bundle of the register message is kept as the client's conditions. A
         * client that registers before loading finishes is told later by notifyClientsReady. The
         * same Messenger registered twice gets two entries and receives two copies of every
         * notification.
         */
        private void registerClient(DownloadService service, Message msg) {
            Messenger client = msg.replyTo;
            if (client != null) {
                Logger.debug("DownloadService", "Register [" + client + "]");

                // Record this client
                ClientRegistration r = new ClientRegistration();
                r.messenger = client;
                r.conditions = msg.getData();
                service.clients.add(r);

                // If the records are already loaded, tell the client right away.
                if (service.loaded) {
                    Message response = Message.obtain();
                    response.what = 1;
                    try {
                        client.send(response);
                    } catch (RemoteException e) {
                        Logger.error("DownloadService", e.getMessage());
                    }
                }

            } else {
                Logger.error("DownloadService", "Register client without Message.replyTo specified");
            }
        }

        /**
         * Messenger.equals compares the underlying binders, so a client can unregister with a new
         * Messenger that wraps the binder it registered with. Only the first matching entry is
         * removed.
         */
        private void unregisterClient(DownloadService service, Message msg) {
            Messenger client = msg.replyTo;
            if (client != null) {
                Logger.debug("DownloadService", "Unregister [" + client + "]");

                boolean result = false;

                // Unregister this client
                Iterator<ClientRegistration> iterator = service.clients.iterator();
                while (iterator.hasNext()) {
                    //
                    ClientRegistration r = iterator.next();
                    if (r.messenger.equals(client)) {
                        Logger.debug("DownloadService", "Unregister [" + client + "] successfully");
                        result = true;
                        iterator.remove();
                        break;
                    }
                }

                if (!result) {
                    Logger.warn("DownloadService", "Unregister [" + client + "] failed");
                }
            } else {
                Logger.error("DownloadService", "Unregister client without Message.replyTo specified");
            }
        }

        /**
         * Replies with what 12 and echoes `_request_id`. `_suc` tells whether findItemByConditions
         * found a record, and `_item` then carries a copy made with `_filled_flags`, which
         * defaults to -1. With `_keys` missing or empty, no record is found and `_suc` is false.
         */
        private void respondItem(DownloadService service, Message msg) {
            Logger.debug("DownloadService", "Client requests one download item");
            if (msg.replyTo != null) {
                Bundle data = msg.getData();
                DownloadItem record = service.findItemByConditions(data);
                //
                Message m = Message.obtain(null, 12);
                Bundle bundle = m.getData();
                // Request id
                bundle.putInt("_request_id", data.getInt("_request_id"));
                // Item
                if (record != null) {
                    DownloadItem item = record.copy(data.getInt("_filled_flags", -1));
                    bundle.putBoolean("_suc", true);
                    bundle.putParcelable("_item", item);
                } else {
                    bundle.putBoolean("_suc", false);
                    Logger.error("DownloadService", "No specified download item found by conditions");
                }

                try {
                    msg.replyTo.send(m);
                } catch (RemoteException e) {
                    Logger.error("DownloadService", e.getMessage());
                }
            } else {
                Logger.error("DownloadService", "Request failed, no Message.replyTo specified");
            }
        }

        /**
         * Replies with what 21 and a list of copies of every matching record, made with
         * `_filled_flags` (default -1), and echoes `_request_id`. With no `_keys`, every record is
         * returned, because findItemsByConditions falls back to the full list.
         */
        private void respondItemsByConditions(DownloadService service, Message msg) {
            Logger.debug("DownloadService", "Client requests download items by conditions");
            if (msg.replyTo != null) {
                Bundle data = msg.getData();

                // Set which fields would be filled.
                int filledFields = data.getInt("_filled_flags", -1);

                Message m = Message.obtain(null, 21);
                ArrayList<DownloadItem> list = service.findItemsByConditions(data);
                ArrayList<DownloadItem> array = new ArrayList<>(list.size());

                // Fill the Bundle with item meeting the conditions, with only the fields
                // specified to be set, and then send to client side.
                Iterator<DownloadItem> iterator = list.iterator();
                while (iterator.hasNext()) {
                    DownloadItem record = iterator.next();
                    DownloadItem item = record.copy(filledFields);
                    array.add(item);
                }

                Bundle bundle = m.getData();
                bundle.putParcelableArrayList("_items", array);
                // Request id
                bundle.putInt("_request_id", data.getInt("_request_id"));

                if (Logger.enabled) {
                    Logger.debug("DownloadService", "MSG_S2C_RESPOND_DOWNLOAD_ITEM_LIST_BY_CONDITIONS, bundle size = " + DownloadUtils.bundleSize(bundle));
                }

                try {
                    msg.replyTo.send(m);
                } catch (RemoteException e) {
                    Logger.error("DownloadService", e.getMessage());
                }
            } else {
                Logger.error("DownloadService", "Request failed, no Message.replyTo specified");
            }
        }

        /**
         * Replies with what 2 and a copy of every record, in recordsList order. Unlike the other
         * replies, it carries no `_request_id`.
         */
        private void respondAllItems(DownloadService service, Message msg) {
            Logger.debug("DownloadService", "Client requests all download items");
            if (msg.replyTo != null) {
                int filledFields = msg.getData().getInt("_filled_flags", -1);
                Message m = Message.obtain(null, 2);
                Bundle bundle = m.getData();
                ArrayList<DownloadItem> items = new ArrayList<>();
                Iterator<DownloadItem> iterator = service.recordsList.iterator();
                while (iterator.hasNext()) {
                    DownloadItem record = iterator.next();
                    DownloadItem item = record.copy(filledFields);
                    items.add(item);
                }
                bundle.putParcelableArrayList("_items", items);
                //
                if (Logger.enabled) {
                    Logger.debug("DownloadService", "MSG_S2C_RESPOND_DOWNLOAD_ITEMS, bundle size = " + DownloadUtils.bundleSize(bundle));
                }
                //
                try {
                    msg.replyTo.send(m);
                } catch (RemoteException e) {
                    Logger.error("DownloadService", e.getMessage());
                }
            } else {
                Logger.error("DownloadService", "Request failed, no Message.replyTo specified");
            }
        }
    }

    /**
     * Reads one condition value per entry in `_keys`, from `_value0`, `_value1` and so on, and
     * returns a new list of the records that match all of them. With `_keys` missing or empty it
     * returns recordsList itself, not a copy, so a caller that changes recordsList while using the
     * result must copy what it needs first, as deleteItemsByConditions does with its id array.
     */
    private ArrayList<DownloadItem> findItemsByConditions(Bundle data) {
        String[] keys = data.getStringArray("_keys");
        if (keys == null) {
            Logger.warn("DownloadService", "Find download items by conditions, but with no condition specified");
            return recordsList;
        }

        int n = keys.length;
        if (n == 0) {
            Logger.warn("DownloadService", "Find download items by conditions, conditions are empty");
            return recordsList;
        }

        Object[] values = new Object[n];
        for (int i = 0; i < n; ++i) {
            values[i] = data.get("_value" + i);
        }

        ArrayList<DownloadItem> src = recordsList;
        ArrayList<DownloadItem> dst = new ArrayList<>();
        int count = src.size();
        for (int i = 0; i < count; ++i) {
            DownloadItem record = src.get(i);
            if (matchesConditions(keys, values, record)) {
                dst.add(record);
            }
        }

        return dst;
    }

    /**
     * Uses the same condition layout as findItemsByConditions, but returns the first match in
     * recordsList order. When `_keys` is missing or empty, or nothing matches, it returns null
     * rather than everything.
     */
    private DownloadItem findItemByConditions(Bundle data) {
        String[] keys = data.getStringArray("_keys");
        if (keys == null) {
            Logger.warn("DownloadService", "Find the specified download item by conditions, but with no condition specified");
            return null;
        }

        int n = keys.length;
        if (n == 0) {
            Logger.warn("DownloadService", "Find the specified download item by conditions, conditions are empty");
            return null;
        }

        Object[] values = new Object[n];
        for (int i = 0; i < n; ++i) {
            values[i] = data.get("_value" + i);
        }

        ArrayList<DownloadItem> src = recordsList;
        int count = src.size();
        for (int i = 0; i < count; ++i) {
            DownloadItem record = src.get(i);
            if (matchesConditions(keys, values, record)) {
                return record;
            }
        }

        return null;
    }

    /**
     * A record matches only if every key matches, so conditions combine with AND. For `_extra1`
     * and `_extra2` the value may be a Long, compared for equality, or a long[], meaning any of
     * the listed values. For example, `_keys` {"_extra1"} with `_value0` = long[]{5, 7} matches
     * records whose extra1 is 5 or 7. `_extra3` and `_extra4` are compared through
     * DownloadUtils.stringsEqual, and any other key is ignored.
     */
    private boolean matchesConditions(String[] keys, Object[] values, DownloadItem record) {
        int count = keys.length;
        for (int i = 0; i < count; ++i) {
            String key = keys[i];

            Object value = values[i];

            // Compare values

            if ("_extra1".equals(key)) {
                if (value instanceof long[]) {
                    boolean contained = false;
                    long[] array = (long[]) value;
                    for (long element : array) {
                        if (element == record.extra1) {
                            contained = true;
                            break;
                        }
                    }
                    if (!contained) {
                        return false;
                    }
                } else if (value instanceof Long) {
                    if (record.extra1 != (Long) value) {
                        return false;
                    }
                } else {
                    // A value of any other type, or a missing value, makes the record fail this
                    // condition.
                    if (Logger.enabled) {
                        Logger.error("DownloadService",
                                "Expecting a long[] or a Long object for field '_extra1', " + "but " + (value == null ? "Null" : value.getClass().getSimpleName()) + " found");
                    }
                    return false;
                }
            } else if ("_extra2".equals(key)) {
                if (value instanceof long[]) {
                    boolean contained = false;
                    long[] array = (long[]) value;
                    for (long element : array) {
                        if (element == record.extra2) {
                            contained = true;
                            break;
                        }
                    }
                    if (!contained) {
                        return false;
                    }
                } else if (value instanceof Long) {
                    if (record.extra2 != (Long) value) {
                        return false;
                    }
                } else {
                    if (Logger.enabled) {
                        Logger.error("DownloadService",
                                "Expecting a long[] or a Long object for field '_extra2', " + "but " + (value == null ? "Null" : value.getClass().getSimpleName()) + " found");
                    }
                    return false;
                }
            } else if ("_extra3".equals(key)) {
                if (!DownloadUtils.stringsEqual((String) value, record.extra3)) {
                    return false;
                }
            } else if ("_extra4".equals(key)) {
                if (!DownloadUtils.stringsEqual((String) value, record.extra4)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies the request into a PendingDownload. The Bundle keys here are spelled `_extras1` to
     * `_extras4`, and a missing long reads as 0. Before loading finishes the request is queued in
     * pendingDownloads for initialize to replay; afterwards it starts at once.
     */
    private void startTaskWithUrls2(Message msg) {
        PendingDownload task = new PendingDownload();

        Bundle data = msg.getData();
        task.urls = data.getStringArray("_urls");
        task.paths = data.getStringArray("_paths");
        task.extra1 = data.getLong("_extras1");
        task.extra2 = data.getLong("_extras2");
        task.extra3 = data.getString("_extras3");
        task.extra4 = data.getString("_extras4");

        if (loaded) {
            if (Logger.enabled) {
                Logger.debug("DownloadService", "startTaskWithUrls(), items are already loaded, download now...");
            }
            startPendingDownload(task);
        } else {
            if (Logger.enabled) {
                Logger.debug("DownloadService", "startTaskWithUrls(), download items have not yet been loaded from db, add to pending list");
            }

            if (pendingDownloads == null) {
                pendingDownloads = new ArrayList<>();
            }

            pendingDownloads.add(task);
        }
    }

    /**
     * Iterates over a copy of the keys because pauseTask2 can remove entries from runningTasks
     * while the loop runs.
     */
    private void pauseAllTasks() {
        Iterator<Long> iterator = new ArrayList<>(runningTasks.keySet()).iterator();
        while (iterator.hasNext()) {
            long id = iterator.next();
            pauseTask2(id);
        }
    }

    /**
     * Every listed task is asked to pause in a first pass, and the waits happen in a second pass,
     * so later tasks have already been asked to stop while earlier ones are waited on. Ids with no
     * task are logged in each pass and otherwise skipped.
     */
    private void pauseTasksAndWait2(long[] ids) {
        if (Logger.enabled) {
            Logger.debug("DownloadService", "pauseTasksAndWait()");
        }

        int n = ids.length;
        for (int i = 0; i < n; ++i) {
            long id = ids[i];
            DownloadTask task = runningTasks.get(id);
            if (task != null) {
                task.pause();
            } else {
                Logger.warn("DownloadService", "pauseTasksAndWait(), (pause) no task is attached with id " + ids[i]);
            }
        }

        for (int i = 0; i < n; ++i) {
            long id = ids[i];
            DownloadTask task = runningTasks.get(id);
            if (task != null) {
                boolean success = task.waitToDie();

                if (success) {
                    // Remove the task from the executor's waiting queue.
                    boolean removed = executor.remove(task);
                    // ThreadPoolExecutor.remove succeeds only for a task still waiting in the
                    // queue. A task that already started stays in runningTasks here and is removed
                    // by its own callbacks, such as onTaskPaused.
                    if (removed) {
                        runningTasks.remove(id);

                        DownloadItem r = recordsMap.get(id);
                        if (r != null) {
                            // Bit 0 of extra5 is the waiting flag that startTask2 and
                            // startPendingDownload set when the pool is full. A task removed from
                            // the queue never runs, so the flag is cleared here and clients are
                            // told.
                            r.extra5 &= ~1L;
                            notifyTaskUpdated(id);
                        } else {
                            Logger.error("DownloadService", "Remove task from waiting list, but it's download item is not found");
                        }
                    } else {
                        Logger.warn("DownloadService", "Remove task from waiting list, failed");
                    }
                }
            } else {
                Logger.warn("DownloadService", "pauseTasksAndWait(), (wait to die) no task is attached with id " + ids[i]);
            }
        }
    }

    /**
     * Pause a download task, without a specified download object(urls, paths, etc).
     * 
     * @param id
     *            the id of specified download object
     */
    private void pauseTask2(long id) {
        if (Logger.enabled) {
            Logger.debug("DownloadService", "pauseTask(), id = " + id);
        }

        DownloadTask task = runningTasks.get(id);
        if (task != null) {
            // Unlike pauseTasksAndWait2, this asks one task to pause and waits for it before
            // returning, so a list paused through it is waited on task by task.
            task.pause();

            boolean success = task.waitToDie();

            if (success) {
                // Remove the task from the executor's waiting queue.
                boolean removed = executor.remove(task);
                if (removed) {
                    runningTasks.remove(id);
                    DownloadItem r = recordsMap.get(id);
                    if (r != null) {
                        r.extra5 &= ~1L;
                        notifyTaskUpdated(id);
                    } else {
                        Logger.error("DownloadService", "Remove task from waiting list, but it's download item is not found");
                    }
                } else {
                    Logger.warn("DownloadService", "Remove task from waiting list, failed");
                }
            }

        } else {
            Logger.warn("DownloadService", "pauseTask(), no task is attached with id " + id);
        }
    }

    /**
     * Restarts every paused record (status 2). For ids already in runningTasks, startTask2
     * withdraws a pending pause or cancel instead. Records in other states, such as error (5) or
     * canceled (6), are not started.
     */
    private void startAllTasks() {
        Iterator<DownloadItem> iterator = recordsList.iterator();
        while (iterator.hasNext()) {
            DownloadItem r = iterator.next();
            if (r.status == 2 || runningTasks.containsKey(r.downloadId)) {
                startTask2(r.downloadId);
            }
        }
    }

    /**
     * Resume a paused task.
     * 
     * @param id
     *            the id of intended download item
     */
    private void startTask2(long id) {
        if (Logger.enabled) {
            Logger.debug("DownloadService", "startTask(), id = " + id);
        }

        DownloadTask task = runningTasks.get(id);

        // An existing task is never submitted twice. If it is still running nothing happens. If a
        // pause or cancel was requested but the task is still in the table, clearing both flags
        // withdraws the request.
        if (task != null) {
            if (!task.stopRequested) {
                if (Logger.enabled) {
                    Logger.debug("DownloadService", "startTask(), task " + id + " is already running, ignore");
                }
            } else {
                if (Logger.enabled) {
                    Logger.debug("DownloadService", "startTask(), task " + id + " was requested pausing or canceling, revert now");
                }
                task.stopRequested = false;
                task.cancelRequested = false;
            }
            return;
        }

        DownloadItem record = recordsMap.get(id);
        if (record == null) {
            Logger.error("DownloadService", "startTask(), can not find download item with id " + id);
            return;
        }

        // Status 4 is set by onFileCompleted after the last file, so finished items are not
        // downloaded again.
        if (record.status == 4) {
            Logger.debug("DownloadService", "startTask(), item " + id + " has already been downloaded");
            return;
        }

        // The task gets its own copy made with flags -1. The service's record is updated from
        // task.info in the callbacks.
        DownloadItem copy = record.copy(-1);
        DownloadTask task2 = new DownloadTask(copy, this);

        if (Logger.enabled) {
            Logger.debug("DownloadService", "startTask(), mExecutor.getActiveCount() = " + executor.getActiveCount());
            Logger.debug("DownloadService", "startTask(), mExecutor.getPoolSize() = " + executor.getPoolSize());
            Logger.debug("DownloadService", "startTask(), mExecutor.getQueue().size() = " + executor.getQueue().size());
        }

        // Already full, so the task will be waiting.
        if (executor.getQueue().size() > 0 || executor.getActiveCount() >= 3) {
            // The pool has three threads. With three tasks active, or any task already queued, the
            // new task will wait, so the waiting flag is set and clients are told before it is
            // queued. With 2 active and an empty queue, the flag stays clear.
            record.extra5 |= 1L;
            notifyTaskUpdated(id);
        }

        // Added before execute, so the id counts as running from this point, even while the task
        // sits in the queue.
        runningTasks.put(id, task2);
        executor.execute(task2);
    }

    /**
     * Start a task with a specified download object(urls, paths, etc).
     * 
     * @param task
     *            the download object
     */
    private void startPendingDownload(PendingDownload task) {
        if (Logger.enabled) {
            Logger.debug("DownloadService", "startTaskForDownloadObject()");
        }

        String[] urls = task.urls, paths = task.paths;
        long extra1 = task.extra1, extra2 = task.extra2;
        String extra3 = task.extra3, extra4 = task.extra4;

        // Requests with missing arrays, no urls, or different url and path counts are dropped with
        // only a log line. Nothing is stored and no client is told.
        if (urls == null || paths == null) {
            Logger.error("DownloadService", "startTaskForDownloadObject(), null url array or file path array");
            return;
        }

        int count = urls.length;

        if (count == 0) {
            Logger.error("DownloadService", "startTaskForDownloadObject(), empty urls");
            return;
        }

        if (paths.length != count) {
            Logger.error("DownloadService", "startTaskForDownloadObject(), '_paths' array field length is not equivalent to url count");
            return;
        }

        DownloadItem record = null;
        long id = -1;
        boolean downloadNewItem = false;

        // Find a record with the same arguments.
        Iterator<DownloadItem> iterator = recordsMap.values().iterator();
        boolean existing = false;
        while (iterator.hasNext()) {
            DownloadItem r = iterator.next();
            // A record is identified by the pair extra1 and extra2 alone. The urls, paths, extra3
            // and extra4 of a matching request are ignored, so asking again for the same pair
            // resumes the existing record.
            if (r.extra1 == extra1 && r.extra2 == extra2) {
                existing = true;
                record = r;
                break;
            }
        }

        if (!existing) {
            record = new DownloadItem();
            //
            record.urls = urls;
            record.paths = paths;
            // New records start with status 1, zero lengths and per-file arrays sized to the url
            // count. updatedTime is the current wall-clock time in milliseconds.
            record.lengths = new long[count];
            record.status = 1;
            record.extra1 = extra1;
            record.extra2 = extra2;
            record.extra3 = extra3;
            record.extra4 = extra4;
            record.updatedTime = System.currentTimeMillis();
            //
            record.progressPercents = new int[count];
            record.downloadedLengths = new long[count];

            // A positive return value is the new row id and becomes the record's downloadId. Any
            // other value is logged as a failed insert.
            id = database.insertItem(record);
            if (id > 0) {
                record.downloadId = id;

                String downloadRoot = null, rootDir = null;

                // The labeled block lets a missing newline skip the split and leave both prefixes
                // null, the same rule loadRecordsFromCursor applies when it reads rows back.
                index: {
                    if (extra4 != null && extra4.equals("1") && extra3 != null) {
                        int i = extra3.indexOf("\n");
                        if (i == -1) {
                            break index;
                        }
                        downloadRoot = extra3.substring(0, i);
                        rootDir = extra3.substring(i + 1);
                    }
                }
                // Restore the absolute urls and paths from the prefixes kept in extra3.
                if (downloadRoot != null && downloadRoot.length() > 0) {
                    // record.urls and urls are the same array, so each entry is rewritten in place
                    // once: "1.bin" with prefix "p/" becomes "p/1.bin". This happens after
                    // insertItem has been called.
                    for (int i = 0; i < count; ++i) {
                        record.urls[i] = downloadRoot + urls[i];
                    }
                }

                if (rootDir != null && rootDir.length() > 0) {
                    for (int i = 0; i < count; ++i) {
                        record.paths[i] = rootDir + paths[i];
                    }
                }

                recordsMap.put(id, record);
                recordsList.add(record);

                downloadNewItem = true;
            } else {
                Logger.error("DownloadService", "startTaskForDownloadObject(), failed to insert download item into db");
            }
        } else {
            id = record.downloadId;
            if (record.status == 4) {
                Logger.debug("DownloadService", "startTaskForDownloadObject(), item " + id + " has already been downloaded");
                return;
            }
        }

        // A negative id here means the insert of a new record failed.
        if (id < 0) {
            return;
        }

        if (downloadNewItem) {
            if (Logger.enabled) {
                Logger.debug("DownloadService", "startTaskForDownloadObject(), new download item inserted into database, id = " + id);
            }
            // Only a newly inserted record triggers notifyItemUpdated (what 4). A reused record
            // reaches clients only through later task updates.
            notifyItemUpdated(record);
        }

        // A record that is already running or queued is left alone, even if this request came with
        // different urls.
        if (runningTasks.containsKey(id)) {
            Logger.debug("DownloadService", "Task " + id + " is already running, ignore");
            return;
        }

        DownloadItem copy = record.copy(-1);
        DownloadTask task3 = new DownloadTask(copy, this);

        // Already full, so the task will be waiting.
        if (executor.getQueue().size() > 0 || executor.getActiveCount() >= 3) {
            // Same full-pool test as in startTask2: bit 0 of extra5 marks the record as waiting
            // until onTaskPrepared or a queue removal clears it.
            record.extra5 |= 1L;
            notifyTaskUpdated(id);
        }

        runningTasks.put(id, task3);
        executor.execute(task3);
    }

    /**
     * Walks the live key set. cancelTask itself does not touch runningTasks, and entries are
     * removed later by the task callbacks.
     */
    private void cancelAllTasks() {
        Iterator<Long> iterator = runningTasks.keySet().iterator();
        while (iterator.hasNext()) {
            long id = iterator.next();
            cancelTask(id);
        }
    }

    /**
     * An id with no task is ignored without logging, and the record keeps its status.
     */
    private void cancelTask(long id) {
        DownloadTask task = runningTasks.get(id);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Ids are copied into an array before deleting, because with no `_keys` the records list is
     * recordsList itself, which deleteItemsById shrinks. The reply, with what 22, goes through
     * deleteHandler after the file and row deletions that deleteItemsById already posted there, so
     * it is sent only once both have run.
     */
    private void deleteItemsByConditions(Message msg) {
        Bundle data = msg.getData();
        ArrayList<DownloadItem> records = findItemsByConditions(data);

        int count = records.size();
        long[] ids = new long[count];
        for (int i = 0; i < count; ++i) {
            ids[i] = records.get(i).downloadId;
        }
        ArrayList<DownloadItem> deleted = deleteItemsById(ids);

        // This action must be called in service thread, since the notification logic
        // may visit services thread variables.
        notifyItemsRemoved(deleted);

        if (msg.replyTo != null) {
            Message message = Message.obtain(deleteHandler, DeleteHandler.MSG_RESPOND_DELETED_ITEMS, new PendingReply(msg.replyTo,
                    22,
                    data.getInt("_request_id", 0), 
                    data.getInt("_filled_flags", -1), 
                    deleted));
            message.sendToTarget();
        } else {
            Logger.warn("DownloadService", "deleteDownloadItemsByConditions(), result will not be sent because no Message.replyTo specified");
        }
    }

    /**
     * Same flow for an explicit `_id_list`. Ids that match no record are logged by deleteItemsById
     * and left out of the reply, which uses what 23 and lists only the records actually found.
     */
    private void deleteItems(Message msg) {
        Bundle data = msg.getData();
        long[] ids = data.getLongArray("_id_list");
        if (ids != null) {
            ArrayList<DownloadItem> deleted = deleteItemsById(ids);

            // This action must be called in service thread, since the notification logic
            // may visit services thread variables.
            notifyItemsRemoved(deleted);

            if (msg.replyTo != null) {
                Message message = Message.obtain(deleteHandler, DeleteHandler.MSG_RESPOND_DELETED_ITEMS, 
                        new PendingReply(msg.replyTo, 
                                23, 
                                data.getInt("_request_id", 0), 
                                data.getInt("_filled_flags", -1), 
                                deleted));
                message.sendToTarget();
            } else {
                Logger.warn("DownloadService", "deleteDownloadItems(), result will not be sent because no Message.replyTo specified");
            }
        } else {
            Logger.error("DownloadService", "Clients requests deleting download items, but '_id_list' field is not specified");
        }
    }

    /**
     * Delete items specified by "ids" argument.
     * Files downloaded will be deleted.
     * 
     * @param ids
     *            identification numbers of download records
     */
    private ArrayList<DownloadItem> deleteItemsById(long[] ids) {
        // Stop the tasks associated with these downloads first.
        pauseTasksAndWait2(ids);

        int count = ids.length;

        ArrayList<DownloadItem> deleteList = new ArrayList<>(count);

        // The initial capacity allows 16 paths per item, and the list grows past that if needed.
        ArrayList<String> deleteFiles = new ArrayList<>(count * 16);

        for (int i = 0; i < count; ++i) {
            long id = ids[i];

            // indexOfItem is a linear scan, so deleting k of n records costs about k times n
            // comparisons.
            int index = indexOfItem(id);
            if (index != -1) {
                DownloadItem record = recordsList.get(index);
                deleteList.add(record);

                // Fill in "deleteList" and "deleteFiles"
                for (String path : record.paths) {
                    deleteFiles.add(path);
                }

                recordsList.remove(index);
            } else {
                Logger.error("DownloadService", "deleteItem(), but item of id " + id + " not found");
            }
            // The map entry is removed even when the list lookup failed, which keeps the two
            // collections in step.
            recordsMap.remove(id);
        }

        // Delete files downloaded
        Message msg1 = Message.obtain(deleteHandler, DeleteHandler.MSG_DELETE_FILES);
        Bundle data1 = msg1.getData();
        data1.putStringArrayList("_files", deleteFiles);
        // Both messages go to deleteHandler's single looper, so files are deleted before rows, and
        // a reply posted afterwards by the caller waits for both. The row deletion receives every
        // id passed in, including ids that matched no record.
        msg1.sendToTarget();

        // Delete records in database
        Message msg2 = Message.obtain(deleteHandler, DeleteHandler.MSG_DELETE_RECORDS_IN_DB);
        Bundle data2 = msg2.getData();
        data2.putLongArray("_id_array", ids);
        msg2.sendToTarget();

        return deleteList;
    }

    /**
     * Sends what 5 for each removed record to every client whose conditions match it. It must run
     * on the request thread, where the client list is changed.
     */
    void notifyItemsRemoved(ArrayList<DownloadItem> items) {
        Iterator<DownloadItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            DownloadItem record = iterator.next();
            notifyItemDeleted(record);
        }
    }

    // ================================================================================ //

    private static final class DeleteHandler extends Handler {

        /**
         * Codes for this handler's own queue; they are separate from the codes used in client
         * messages.
         */
        static final int MSG_DELETE_FILES = 1;
        static final int MSG_DELETE_RECORDS_IN_DB = 2;
        static final int MSG_RESPOND_DELETED_ITEMS = 3;

        private WeakReference<DownloadService> serviceRef;

        private DeleteHandler(Looper looper, DownloadService service) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        /**
         * A code not listed in the switch falls through without effect.
         */
        @Override
        public void handleMessage(Message msg) {
            DownloadService service = serviceRef.get();
            if (service == null) {
                Logger.error("DownloadService", "DeleteDownloadItemHandler#handleMessage(), but service is destroyed");
                return;
            }

            switch (msg.what) {
                case MSG_DELETE_FILES:
                    deleteFiles(msg);
                    break;
                case MSG_DELETE_RECORDS_IN_DB:
                    deleteRecordsInDb(service, msg);
                    break;
                case MSG_RESPOND_DELETED_ITEMS:
                    respondDeletedItems(msg);
                    break;
            }
        }

        /**
         * Copies each deleted record with the client's `_filled_flags` and sends the list with the
         * code and `_request_id` carried in the PendingReply. A failed send is only logged.
         */
        private void respondDeletedItems(Message msg) {
            PendingReply reply = (PendingReply) msg.obj;
            //
            Message m = Message.obtain(null, reply.what);

            ArrayList<DownloadItem> list = new ArrayList<>(reply.items.size());

            Iterator<DownloadItem> iterator = reply.items.iterator();
            while (iterator.hasNext()) {
                DownloadItem r = iterator.next();
                DownloadItem item = r.copy(reply.filledFields);
                list.add(item);
            }

            Bundle b = m.getData();
            b.putInt("_request_id", reply.requestId);
            b.putParcelableArrayList("_items", list);
            //
            if (Logger.enabled) {
                Logger.debug("DownloadService", "MSG_S2C_RESPOND_DELETE_DOWNLOAD_ITEMXXX, bundle size = " + DownloadUtils.bundleSize(b));
            }
            //
            try {
                reply.replyTo.send(m);
            } catch (RemoteException e) {
                Logger.error("DownloadService", e.getMessage());
            }
        }

        /**
         * Passes the whole id array to deleteItems2 in one call and logs the elapsed time. A
         * message without `_id_array` does nothing.
         */
        private void deleteRecordsInDb(DownloadService service, Message msg) {
            Bundle data = msg.getData();
            long[] ids = data.getLongArray("_id_array");
            if (ids != null) {
                if (Logger.enabled) {
                    Logger.debug("DownloadService", "Start deleting records in db..." + ids.length + " total");
                }

                long start = System.currentTimeMillis();
                service.database.deleteItems2(ids);
                long finish = System.currentTimeMillis();

                if (Logger.enabled) {
                    Log.i("DownloadService", "Delete records done in " + (finish - start) + " ms");
                }
            }
        }

        /**
         * Counts each path as deleted, failed or not found. A failure is logged without the path
         * and does not stop the loop, and a missing file is only counted.
         */
        private void deleteFiles(Message msg) {
            Bundle data = msg.getData();
            ArrayList<String> paths = data.getStringArrayList("_files");
            if (paths != null) {
                if (Logger.enabled) {
                    Logger.debug("DownloadService", "Start deleting files..." + paths.size() + " total");
                }

                long start = System.currentTimeMillis();

                int deleted = 0, failed = 0, notFound = 0;

                Iterator<String> iterator = paths.iterator();
                while (iterator.hasNext()) {
                    String path = iterator.next();
                    //
                    File file = new File(path);
                    if (file.exists()) {
                        boolean result = file.delete();
                        if (result) {
                            ++deleted;
                        } else {
                            ++failed;
                            Logger.warn("DownloadService", "Delete file failed");
                        }
                    } else {
                        ++notFound;
                    }
                }

                long finish = System.currentTimeMillis();

                if (Logger.enabled) {
                    Logger.debug("DownloadService", "Delete files done in " + (finish - start) + " ms, " 
                            + deleted + " deleted, " 
                            + failed + " failed to delete, " 
                            + notFound + " not found");
                }
            }
        }
    }

    /**
     * Returns the position of the first record with this id in recordsList, or -1 if there is
     * none.
     */
    private int indexOfItem(long id) {
        int index = -1;
        ArrayList<DownloadItem> records = recordsList;
        int count = records.size();
        for (int i = 0; i < count; ++i) {
            if (records.get(i).downloadId == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Clears bit 0 of extra5, the waiting flag set when the task was queued behind a full pool,
     * and tells clients. A task whose record is gone is only logged.
     */
    @Override
    public void onTaskPrepared(DownloadTask task) {
        DownloadItem record = recordsMap.get(task.taskId);
        if (record == null) {
            Logger.error("DownloadService", "onBeforeRun(), download item not found in service, id = " + task.taskId);
            return;
        }

        record.extra5 &= ~1L;
        notifyTaskUpdated(record.downloadId);
    }

    /**
     * Sends the started notice (what 7) while the record still holds its earlier status, then sets
     * status 3 and sends an update (what 6).
     */
    @Override
    public void onTaskStarted(DownloadTask task) {
        DownloadItem record = recordsMap.get(task.taskId);
        if (record == null) {
            Logger.error("DownloadService", "onDownloadStart(), download item not found in service, id = " + task.taskId);
            return;
        }

        notifyItemStarted(record);

        record.status = 3;
        notifyTaskUpdated(task.taskId);
    }

    /**
     * Copies the file's total and downloaded lengths from task.info, then recomputes its percent.
     * With a known length, clients are told only when the whole-number percent rises: 512 of 2048
     * bytes gives 25, and no further update is sent until 533 bytes gives 26. With an unknown
     * length (0 or less) the percent becomes -1 and every call sends an update.
     */
    @Override
    public void onProgress(DownloadTask task, int index, int progress) {
        DownloadItem record = recordsMap.get(task.taskId);
        if (record == null) {
            Logger.error("DownloadService", "onDownloadLenChanged(), download item not found in service, id = " + task.taskId);
            return;
        }

        record.lengths[index] = task.info.lengths[index];
        record.downloadedLengths[index] = task.info.downloadedLengths[index];

        if (record.lengths[index] > 0) {
            // The product is computed in long before dividing, so large byte counts cannot
            // overflow before the cast to int.
            int p = (int) (record.downloadedLengths[index] * 100L / record.lengths[index]);
            if (p > record.progressPercents[index]) {
                record.progressPercents[index] = p;
                // Update total download progress.
                record.totalDownloaded = record.sumDownloadedLength();
                record.totalPercent = record.computePercent();
                notifyTaskUpdated(task.taskId);
            }
        } else {
            // File length not available
            record.progressPercents[index] = -1;
            // Update total download progress.
            record.totalDownloaded = record.sumDownloadedLength();
            record.totalPercent = record.computePercent();
            notifyTaskUpdated(task.taskId);
        }
    }

    /**
     * Called once per file. Only the call for the last index (index == count - 1) drops the task,
     * schedules the destroy check and sets status 4. With count 3, the calls for indexes 0 and 1
     * only set that file to 100 percent and update the totals.
     */
    @Override
    public void onFileCompleted(DownloadTask task, int index, int count) {
        if (index == count - 1) {
            runningTasks.remove(task.taskId);
            // Schedule a check whether the service is still needed.
            scheduleDestroyCheck();
        }

        DownloadItem record = recordsMap.get(task.taskId);
        if (record == null) {
            Logger.error("DownloadService", "onDownloadComplete(), download item not found in service, id = " + task.taskId);
            return;
        }

        if (index == count - 1) {
            record.status = 4;
        }

        record.lengths[index] = task.info.lengths[index];
        record.downloadedLengths[index] = task.info.downloadedLengths[index];

        record.progressPercents[index] = 100;

        // Update total download progress.
        record.totalDownloaded = record.sumDownloadedLength();
        record.totalPercent = record.computePercent();
        notifyTaskUpdated(task.taskId);
    }

    /**
     * index is the file that was in progress. Only its lengths and percent are refreshed, while
     * the totals are recomputed over all files. A file of unknown length keeps its previous
     * percent.
     */
    @Override
    public void onTaskPaused(DownloadTask task, int index, int count) {
        // The task leaves runningTasks before the record lookup, so a task whose record was
        // deleted is still removed and still schedules the destroy check.
        runningTasks.remove(task.taskId);
        // Schedule a check whether the service is still needed.
        scheduleDestroyCheck();

        DownloadItem record = recordsMap.get(task.taskId);
        if (record == null) {
            Logger.error("DownloadService", "onDownloadPause(), download item not found in service, id = " + task.taskId);
            return;
        }

        record.status = 2;

        record.lengths[index] = task.info.lengths[index];
        record.downloadedLengths[index] = task.info.downloadedLengths[index];

        // Download progress.
        if (record.lengths[index] > 0) {
            record.progressPercents[index] = (int) (record.downloadedLengths[index] * 100L / record.lengths[index]);
        }

        // Update total download progress.
        record.totalDownloaded = record.sumDownloadedLength();
        record.totalPercent = record.computePercent();

        notifyTaskUpdated(task.taskId);
    }

    /**
     * Same bookkeeping as onTaskPaused, but sets status 5, which startAllTasks does not restart.
     */
    @Override
    public void onTaskError(DownloadTask task, int index, int count) {
        runningTasks.remove(task.taskId);
        // Schedule a check whether the service is still needed.
        scheduleDestroyCheck();

        DownloadItem record = recordsMap.get(task.taskId);
        if (record == null) {
            Logger.error("DownloadService", "onDownloadException(), download item not found in service, id = " + task.taskId);
            return;
        }

        record.status = 5;

        record.lengths[index] = task.info.lengths[index];
        record.downloadedLengths[index] = task.info.downloadedLengths[index];

        // Download progress.
        if (record.lengths[index] > 0) {
            record.progressPercents[index] = (int) (record.downloadedLengths[index] * 100L / record.lengths[index]);
        }

        // Update total download progress.
        record.totalDownloaded = record.sumDownloadedLength();
        record.totalPercent = record.computePercent();

        notifyTaskUpdated(task.taskId);
    }

    /**
     * Sets status 6 and sets every per-file length, downloaded length and percent, plus both
     * totals, to zero, so clients see no progress left from before the cancel.
     */
    @Override
    public void onTaskCanceled(DownloadTask task) {
        runningTasks.remove(task.taskId);
        // Schedule a check whether the service is still needed.
        scheduleDestroyCheck();

        DownloadItem record = recordsMap.get(task.taskId);
        if (record == null) {
            Logger.error("DownloadService", "onDownloadCancel(), download item not found in service, id = " + task.taskId);
            return;
        }

        record.status = 6;

        // Revert download progress data
        DownloadUtils.fillLongArray(record.lengths, 0L);
        DownloadUtils.fillLongArray(record.downloadedLengths, 0L);
        DownloadUtils.fillIntArray(record.progressPercents, 0);

        // Revert total download progress data
        record.totalDownloaded = 0L;
        record.totalPercent = 0;

        notifyTaskUpdated(task.taskId);
    }

    /**
     * Looks the record up again by id and sends what 6, with a copy and `_task_id`, to each client
     * whose registration conditions match. An id without a record sends nothing. Each client gets
     * its own copy, shaped by its own `_filled_flags`, and a failed send is logged without
     * stopping the loop.
     */
    void notifyTaskUpdated(long id) {
        DownloadItem record = recordsMap.get(id);

        if (record == null) {
            return;
        }

        int count = clients.size();
        for (int i = 0; i < count; ++i) {
            ClientRegistration r = clients.get(i);
            if (matchesBundleConditions(r.conditions, record)) {
                Messenger m = r.messenger;

                // Notify client
                Message message = Message.obtain(null, 6);
                Bundle data = message.getData();
                DownloadItem item = record.copy(r.conditions.getInt("_filled_flags", -1));
                data.putParcelable("_item", item);
                data.putLong("_task_id", id);
                try {
                    m.send(message);
                } catch (RemoteException e) {
                    Logger.error("DownloadService", e.getMessage());
                }
            }
        }
    }

    /**
     * Same filter and payload as notifyTaskUpdated, but with what 7 and taking the record directly
     * instead of looking it up by id.
     */
    void notifyItemStarted(DownloadItem record) {
        int count = clients.size();
        for (int i = 0; i < count; ++i) {
            ClientRegistration r = clients.get(i);
            if (matchesBundleConditions(r.conditions, record)) {
                Messenger m = r.messenger;

                // Notify client
                Message message = Message.obtain(null, 7);
                Bundle data = message.getData();
                DownloadItem item = record.copy(r.conditions.getInt("_filled_flags", -1));
                data.putParcelable("_item", item);
                data.putLong("_task_id", record.downloadId);
                try {
                    m.send(message);
                } catch (RemoteException e) {
                    Logger.error("DownloadService", e.getMessage());
                }
            }
        }
    }

    /**
     * Sends what 4 with a copy and no `_task_id`. startPendingDownload uses it to announce a newly
     * inserted record.
     */
    void notifyItemUpdated(DownloadItem record) {
        int count = clients.size();
        for (int i = 0; i < count; ++i) {
            ClientRegistration r = clients.get(i);
            if (matchesBundleConditions(r.conditions, record)) {
                Messenger m = r.messenger;

                // Notify client
                Message message = Message.obtain(null, 4);
                DownloadItem item = record.copy(r.conditions.getInt("_filled_flags", -1));
                message.getData().putParcelable("_item", item);

                try {
                    m.send(message);
                } catch (RemoteException e) {
                    Logger.error("DownloadService", e.getMessage());
                }
            }
        }
    }

    // Notifies that the item is deleted
    void notifyItemDeleted(DownloadItem record) {
        int count = clients.size();
        for (int i = 0; i < count; ++i) {
            ClientRegistration r = clients.get(i);
            if (matchesBundleConditions(r.conditions, record)) {
                Messenger m = r.messenger;

                // Notify client
                Message message = Message.obtain(null, 5);
                DownloadItem item = record.copy(r.conditions.getInt("_filled_flags", -1));
                message.getData().putParcelable("_item", item);
                try {
                    m.send(message);
                } catch (RemoteException e) {
                    Logger.error("DownloadService", e.getMessage());
                }
            }
        }
    }

    /**
     * Applies the same matching rules as matchesConditions to a client's registration Bundle,
     * except that a Bundle with missing or empty `_keys` matches every record. A client registered
     * without conditions therefore receives notifications for all items. Type mismatches are
     * logged as warnings here rather than errors.
     */
    private boolean matchesBundleConditions(Bundle conditions, DownloadItem record) {
        String[] keys = conditions.getStringArray("_keys");
        if (keys != null && keys.length != 0) {
            int count = keys.length;
            for (int i = 0; i < count; ++i) {
                String key = keys[i];

                Object value = conditions.get("_value" + i);

                // Compare values

                if ("_extra1".equals(key)) {
                    if (value instanceof long[]) {
                        boolean contained = false;
                        long[] array = (long[]) value;
                        for (long element : array) {
                            if (element == record.extra1) {
                                contained = true;
                                break;
                            }
                        }
                        if (!contained) {
                            return false;
                        }
                    } else if (value instanceof Long) {
                        if (record.extra1 != (Long) value) {
                            return false;
                        }
                    } else {
                        if (Logger.enabled) {
                            Logger.warn("DownloadService",
                                    "Expecting a long[] or a Long object for field '_extra1', " + "but " + (value == null ? "Null" : value.getClass().getSimpleName()) + " found");
                        }
                        return false;
                    }
                } else if ("_extra2".equals(key)) {
                    if (value instanceof long[]) {
                        boolean contained = false;
                        long[] array = (long[]) value;
                        for (long element : array) {
                            if (element == record.extra2) {
                                contained = true;
                                break;
                            }
                        }
                        if (!contained) {
                            return false;
                        }
                    } else if (value instanceof Long) {
                        if (record.extra2 != (Long) value) {
                            return false;
                        }
                    } else {
                        if (Logger.enabled) {
                            Logger.warn("DownloadService",
                                    "Expecting a long[] or a Long object for field '_extra2', " + "but " + (value == null ? "Null" : value.getClass().getSimpleName()) + " found");
                        }
                        return false;
                    }
                } else if ("_extra3".equals(key)) {
                    if (!DownloadUtils.stringsEqual((String) value, record.extra3)) {
                        return false;
                    }
                } else if ("_extra4".equals(key)) {
                    if (!DownloadUtils.stringsEqual((String) value, record.extra4)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Removes the id however the task ended; an id already removed is left as it is. Unlike the
     * other end callbacks, it does not schedule a destroy check.
     */
    @Override
    public void onTaskFinished(DownloadTask task) {
        runningTasks.remove(task.taskId);
    }

    /**
     * Runs the given code on the request thread, in order with the client requests already queued
     * there.
     */
    @Override
    public void post(Runnable runnable) {
        // Enqueue a runnable on the request handler thread
        requestHandler.post(runnable);
    }

    // ================================================================================ //

    private void upgradeDatabase(int currentVersion, int targetVersion, Messenger messenger) {
        // Without a reply Messenger the request is dropped, since progress and the result would
        // have nowhere to go.
        if (messenger == null) {
            Logger.warn("DownloadService", "upgradeDB(), client messenger is null");
            return;
        }

        // Before loading finishes, the request is stored for initialize to replay, overwriting any
        // earlier stored request.
        if (!loaded) {
            Logger.warn("DownloadService", "upgradeDB(), download items are not loaded yet, upgrade db later.");
            pendingCurrentVersion = currentVersion;
            pendingTargetVersion = targetVersion;
            pendingUpgradeMessenger = messenger;
            return;
        }

        // Refuses while any task is running or queued, replying with what 2000, `_status` false
        // and `_err_code` 2.
        if (runningTasks.size() > 0) {
            Logger.warn("DownloadService", "upgradeDB(), there are pending download tasks, skip upgrading.");
            Message msg = Message.obtain(null, 2000);
            Bundle data = msg.getData();
            data.putBoolean("_status", false);
            data.putInt("_err_code", 2);
            data.putString("_err_msg", "Has download tasks");
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Logger.error("DownloadService", e.getMessage());
            }
            return;
        }

        // A direct upgrade reports progress over the full 0 to 100 range.
        doUpgradeDatabase(true, currentVersion, targetVersion, messenger);
    }

    /**
     * Rewrites each row not yet converted so that its url and path arrays store only what follows
     * their common prefixes. The two prefixes are kept in `_extra3` as urlPrefix, a newline, then
     * pathPrefix, and `_extra4` is set to "1"; loadRecordsFromCursor joins them back. The
     * in-memory records keep their full urls and paths. All updates share one transaction, so an
     * exception rolls back every row and the client gets `_status` false with `_err_code` 4.
     */
    private void doUpgradeDatabase(boolean notifySuccess, int currVersion, int targetVersion, Messenger messenger) {
        if (Logger.enabled) {
            Logger.debug("DownloadService", "doUpgradeDB(), currVersion = " + currVersion + ", targetVersion = " + targetVersion);
        }

        SQLiteDatabase db;
        try {
            // Failure to open the database is reported with the same error code 4, and nothing is
            // changed.
            db = database.getDatabase();
        } catch (Exception e) {
            Message msg = Message.obtain(null, 2000);
            Bundle data = msg.getData();
            data.putBoolean("_status", false);
            data.putInt("_err_code", 4);
            data.putString("_err_msg", e.toString());
            try {
                messenger.send(msg);
            } catch (RemoteException e2) {
                Logger.error("DownloadService", e2.getMessage());
            }
            return;
        }

        boolean exceptional = false;
        String exceptionMessage = null;
        int affected = 0, skipped = 0;
        int count = recordsList.size();
        long start = System.currentTimeMillis();
        //
        int percentStart = notifySuccess ? 0 : 50;
        // Progress runs from 0 to 100 for a direct upgrade and from 50 to 100 for a replayed one.
        int percentRange = notifySuccess ? 100 : 50;
        int lastProgress = percentStart;

        // With no records, no progress message is sent and the success reply reports zero rows.
        // Otherwise the first progress message carries the start of the range.
        if (count > 0) {

            sendUpgradeProgress(messenger, lastProgress);

            db.beginTransaction();

            try {
                Iterator<DownloadItem> iterator = recordsList.iterator();
                int processed = 0;
                while (iterator.hasNext()) {
                    DownloadItem r = iterator.next();

                    // percent = start + processed * range / count in integer math, and it is sent
                    // only after moving at least 2 points. With 200 records and range 100,
                    // processed 4 gives 2 and is sent; processed 5 also gives 2 and is not.
                    // processed counts rows before the current one, so the last value sent is
                    // below the top of the range.
                    int percent = percentStart + (processed * percentRange) / count;
                    if ((percent - lastProgress >= 2) && (percent <= 100)) {
                        sendUpgradeProgress(messenger, percent);
                        lastProgress = percent;
                    }
                    ++processed;

                    // Rows already converted count as skipped and are not written again, so a
                    // second run changes none of them.
                    if (r.extra4 != null && r.extra4.equals("1")) {
                        ++skipped;
                        continue;
                    }

                    // Urls
                    String[] urls = r.urls;
                    // The same number of leading characters, the length of the prefix returned for
                    // the whole array, is cut from every entry.
                    String downloadRoot = DownloadUtils.commonPrefix(urls);
                    int skip = downloadRoot.length();
                    String[] simplifiedUrls = new String[urls.length];
                    int length = simplifiedUrls.length;
                    for (int j = 0; j < length; ++j) {
                        simplifiedUrls[j] = urls[j].substring(skip);
                    }

                    // Paths
                    String[] paths = r.paths;
                    String rootDir = DownloadUtils.commonPrefix(paths);
                    skip = rootDir.length();
                    String[] simplifiedPaths = new String[paths.length];
                    for (int j = 0; j < paths.length; ++j) {
                        simplifiedPaths[j] = paths[j].substring(skip);
                    }

                    ContentValues values = new ContentValues();
                    values.put("_url_array", DownloadUtils.toJsonArray(simplifiedUrls));
                    values.put("_path_array", DownloadUtils.toJsonArray(simplifiedPaths));
                    // The prefixes are joined with a newline, the separator that
                    // loadRecordsFromCursor and startPendingDownload split on at its first
                    // occurrence.
                    values.put("_extra3", downloadRoot + "\n" + rootDir);
                    // Upgraded
                    values.put("_extra4", "1");

                    // The where clause uses the record's numeric id. A row already removed from
                    // the table updates nothing and adds 0 to affected.
                    int rows = db.update("_downloads", values, "_id = " + r.downloadId, null);
                    affected += rows;
                }

                // Marking success only after every row is written lets endTransaction commit all
                // rows together. An exception skips this call, and endTransaction then rolls back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                exceptional = true;
                exceptionMessage = e.toString();
            } finally {
                db.endTransaction();
            }
        }

        long finish = System.currentTimeMillis();
        if (Logger.enabled) {
            Logger.debug("DownloadService", "Upgrade db cost " + (finish - start) + " ms, " 
                    + affected + " rows were affected, " 
                    + skipped + " rows were skipped, " 
                    + " totally " + count + " rows.");
        }

        // Done upgrading db and notify client to continue.
        if (!exceptional) {
            Message message = Message.obtain(null, 2000);
            Bundle data = message.getData();
            data.putBoolean("_status", true);
            data.putInt("_old_v", currVersion);
            data.putInt("_new_v", targetVersion);
            // The success reply carries the old and new versions from the request and a readable
            // summary of the counts and the time taken.
            data.putString("_summary", "[Affected=" + affected + ", skipped=" + skipped + ", total=" + count + ", cost=" + (finish - start) + "ms]");
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                Logger.error("DownloadService", e.getMessage());
            }
        } else {
            Message message = Message.obtain(null, 2000);
            Bundle data = message.getData();
            data.putBoolean("_status", false);
            data.putInt("_err_code", 4);
            data.putString("_err_msg", exceptionMessage);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                Logger.error("DownloadService", e.getMessage());
            }
        }
    }

    /**
     * Sends what 2001 with the percent in arg1. A failed send is logged and the upgrade goes on.
     */
    private void sendUpgradeProgress(Messenger messenger, int percent) {
        Logger.debug("DownloadService", "sendUpdateDbProgress(), progress = " + percent);

        Message message = Message.obtain(null, 2001);
        //
        message.arg1 = percent;
        //
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Logger.error("DownloadService", e.getMessage());
        }
    }

    /**
     * Any exception from close is printed and swallowed, including the NullPointerException a null
     * cursor raises.
     */
    private void closeCursor(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed at three threads: the core and maximum sizes are both 3 and the queue is an unbounded
     * LinkedBlockingQueue, so extra tasks wait in the queue instead of adding threads. The
     * 15-second keep-alive does not end core threads unless core timeout is enabled. Rejection
     * then happens only after shutdown, where the task is logged and dropped.
     */
    private static class DownloadExecutor extends ThreadPoolExecutor {
        DownloadExecutor() {
            super(3,
                    3,
                    15L,
                    TimeUnit.SECONDS, 
                    new LinkedBlockingQueue<>(), 
                    new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            Logger.error("DownloadService", "rejectedExecution(), runnable = " + r);
                        }
                    });
        }
    }

    /**
     * Holds a start request received before loading finished, with exactly the fields
     * startPendingDownload reads.
     */
    private static class PendingDownload {
        String[] urls, paths;
        long extra1, extra2;
        String extra3, extra4;
    }

    /**
     * Carries a deletion reply to deleteHandler: the reply Messenger, the reply code, the echoed
     * request id, the filled flags used for copying, and the records that were removed.
     */
    private static class PendingReply {
        Messenger replyTo;
        int what, requestId, filledFields;
        ArrayList<DownloadItem> items;

        PendingReply(Messenger replyTo, int what, int id, int filledFields, ArrayList<DownloadItem> items) {
            this.replyTo = replyTo;
            this.what = what;
            this.requestId = id;
            this.filledFields = filledFields;
            this.items = items;
        }
    }

}
