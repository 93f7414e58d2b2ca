/*
 * Wraps a bound Android service reached through Messenger objects: requests go out as Messages and
 * replies come back through a Handler on the main looper, which passes them to listeners. A
 * Builder creates the instance and can attach registration QueryArgs plus an ItemListener.
 * startConnection2 binds the service. On connect, the client sends the registration message, and
 * the service's message 1 later marks the client ready. Query, single-query and delete calls park
 * their listener in a per-kind synchronized list keyed by request id. The handler removes the
 * matching entry when the reply arrives. A client is single-use: started and closed are never
 * reset, and closeConnection unregisters and unbinds.
 */
package com.brabeza.library.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.config.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A client class to access download service.
 *
 * <p>Call {@link #startConnection2(ConnectionListener)} once before any other operation, and
 * {@link #closeConnection()} when the client is no longer needed.</p>
 */

public class DownloadClient {
    /**
     * Static seed shared by every instance and incremented under lock, so the first client gets id
     * 1001, the next 1002, and so on.
     */
    private static int clientIdSeed = 1000;
    /**
     * Sent as "_client_id" with query and delete requests, and shown in every log line through
     * toString.
     */
    private int clientId;

    private String identifier;
    /**
     * Registration arguments read in onServiceConnected. When null, no registration message is
     * sent, waitServiceReady2 returns at once, and closeConnection skips the unregister message.
     */
    private QueryArgs queryArgs;
    /**
     * Receives the item messages 7, 5 and 6 from the handler. It is only consulted when non-null.
     */
    private ItemListener itemListener;

    private ConnectionListener connectionListener;
    private Context context;
    /**
     * Set at the end of startConnection2 and never cleared, so a second start throws even after
     * close.
     */
    private boolean started;
    /**
     * Set by closeConnection and never cleared. Once set, isUsable fails and the handler drops
     * incoming messages.
     */
    private boolean closed;
    private ServiceConnection serviceConnection;
    /**
     * Both messengers are non-null only between onServiceConnected and a disconnect or close.
     * Every request method checks both before sending.
     */
    private Messenger serviceMessenger;
    private Messenger replyMessenger;
    /**
     * Set by message 1 on the main looper and cleared on disconnect or close. waitServiceReady2
     * polls this flag from the calling thread.
     */
    private boolean serviceReady;

    /**
     * Pending listeners per request kind, created lazily on first use. An entry leaves its list
     * only when a reply with its request id is handled.
     */
    private List<QueryListener> queryListeners;
    private List<SingleQueryListener> singleQueryListeners;
    private List<DeleteListener> deleteListeners;
    /**
     * A single slot: each sendRequest call replaces it, so results and progress from earlier
     * requests are delivered to the most recent listener. It is not cleared after a result.
     */
    private OperationListener operationListener;

    /**
     * Zero-length array used only as a monitor, guarding both the client id seed and the request
     * id seed.
     */
    private static final byte[] lock = new byte[0];

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closing is left to the caller, so an instance reaching finalization without
        // closeConnection is only logged as a warning.
        if (!closed)
            Logger.w("DownloadClient", toString() + " not closed when finalize() called.");
        if (Logger.DEBUG)
            Logger.d("DownloadClient", toString() + " finalize().");
    }

    @Override
    public String toString() {
        // ClientHandler rebuilds this same format from its copied fields once the client has been
        // garbage-collected.
        return "[id=" + clientId + ", identifier=" + identifier + "]";
    }

    /**
     * A builder to create a DownloadClient instance.
     */

    public static class Builder {
        /**
         * The builder mutates one instance directly, so build returns that same object on every
         * call.
         */
        private DownloadClient client;

        public Builder(Context context) {
            // The client id is assigned here, when the builder is created, not at build time.
            this.client = new DownloadClient(context);
        }

        /**
         * Sets an identifier to the client, shown in its string form.
         */

        public Builder setIdentifier(String identifier) {
            // ClientHandler copies the identifier when the service connects, so a later change
            // does not reach the handler's "recycled" log line.
            this.client.identifier = identifier;
            return this;
        }

        /**
         * Sets query parameters which are registered with the service once connected.
         * Also sets a listener to be called when items are changed.
         */

        public Builder setQuery(QueryArgs args, ItemListener listener) {
            // Must be set before startConnection2, because onServiceConnected reads queryArgs to
            // decide whether to register.
            this.client.queryArgs = args;
            this.client.itemListener = listener;
            return this;
        }

        public DownloadClient build() {
            return this.client;
        }
    }

    public interface ConnectionListener {
        /**
         * Called when download service connected.
         */
        void onServiceConnected2();

        /**
         * Called when download service disconnected.
         *
         * <p></p>Note this method may not be called even if {@link Context#unbindService(ServiceConnection)}
         * was called. See
         * {@link android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)} for
         * details.
         */

        void onServiceDisconnected2();

        /**
         * Called when download service is ready for invoking API methods.
         */

        void onServiceReady();
    }

    /**
     * No-op implementation, for callers that only need some of the connection callbacks.
     */
    public static class EmptyConnectionListener implements ConnectionListener {
        @Override
        public void onServiceConnected2() {
        }

        @Override
        public void onServiceDisconnected2() {
        }

        @Override
        public void onServiceReady() {
        }
    }

    /**
     * Reachable only through Builder, which then fills identifier and query fields before the
     * caller starts the connection.
     */
    private DownloadClient(Context context) {
        this.context = context;
        this.clientId = nextClientId();
    }

    /**
     * Checks and logs each failing condition separately. In debug builds it throws and immediately
     * catches an IllegalStateException only to print the caller's stack trace. Nothing propagates,
     * and the result is true only when started and not closed.
     */
    private boolean isUsable() {
        if (!started) {
            Logger.w("DownloadClient", "Call on startConnection() first on " + toString());
            if (Logger.DEBUG) {
                try {
                    throw new IllegalStateException("Call on startConnection() first on " + toString());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (closed) {
            Logger.w("DownloadClient", toString() + " already closed.");
            if (Logger.DEBUG) {
                try {
                    throw new IllegalStateException(toString() + " already closed.");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return started && !closed;
    }

    /**
     * Pre-increment under the shared lock keeps ids unique across threads. The first value
     * returned is 1001.
     */
    private static int nextClientId() {
        synchronized (lock) {
            return ++clientIdSeed;
        }
    }

    /**
     * Reads the flag with no started or closed check, so it returns false before connection and
     * after close.
     */
    public boolean isServiceReady() {
        return serviceReady;
    }

    /**
     * Starts to connect to download service.
     */

    public void startConnection2(ConnectionListener listener) {
        // Enforces the one-start rule. The listener may be null, since every callback site checks
        // it.
        if (started)
            throw new IllegalStateException("startConnection() must only be called once.");
        connectionListener = listener;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // A new reply messenger is created on every connect. ClientHandler only holds a
                // weak reference to this client.
                serviceMessenger = new Messenger(iBinder);
                replyMessenger = new Messenger(new ClientHandler(DownloadClient.this));
                // The connected callback fires before the registration message is sent, so
                // onServiceConnected2 always precedes onServiceReady.
                if (connectionListener != null)
                    connectionListener.onServiceConnected2();

                // Registration message 103 carries the flags and, when keys exist, the keys and
                // the typed values. replyTo gives the service the messenger that the handler
                // listens on.
                if (queryArgs != null) {
                    Message msg = Message.obtain(null, 103);
                    Bundle b = msg.getData();
                    b.putInt("_filled_flags", queryArgs.flags);
                    // Values are only written when keys exist. QueryArgs guarantees that both
                    // arrays are null together or non-null with equal length.
                    if (queryArgs.keys != null) {
                        b.putStringArray("_keys", queryArgs.keys);
                        putValues(b, queryArgs.values);
                    }
                    msg.replyTo = replyMessenger;
                    // A failed send is ignored. serviceReady then stays false, and
                    // waitServiceReady2 simply runs out its loops.
                    try {
                        serviceMessenger.send(msg);
                    }
                    catch (RemoteException ignored) {
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clearing the messengers makes request methods report "not connected".
                // serviceConnection is kept, so if the binding reconnects, onServiceConnected runs
                // again and re-sends the registration.
                serviceMessenger = null;
                replyMessenger = null;
                serviceReady = false;
                if (connectionListener != null)
                    connectionListener.onServiceDisconnected2();
            }
        };
        // Binds with BIND_AUTO_CREATE | BIND_IMPORTANT. started becomes true whatever bindService
        // returns, so a failed bind still counts as the single allowed start.
        Intent intent = new Intent(context, DownloadService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        started = true;
        if (Logger.DEBUG)
            Logger.d("DownloadClient", toString() + " starts.");
    }

    /**
     * Stores each value under "_value" plus its index, for example {5L, "a"} becomes a long at
     * "_value0" and a String at "_value1". Any other type, including Integer or a null element,
     * throws RuntimeException after earlier entries were written. The exception leaves the caller
     * before its message is sent.
     */
    private void putValues(Bundle b, Object[] values) {
        Object v;
        for (int i = 0; i < values.length; i++) {
            v = values[i];
            if (v instanceof Long)
                b.putLong("_value" + i, ((Long)v).longValue());
            else if (v instanceof long[])
                b.putLongArray("_value" + i, (long[])v);
            else if (v instanceof String)
                b.putString("_value" + i, (String)v);
            else
                throw new RuntimeException("Unknown type of value at " + i + ": " + v);
        }
    }

    /**
     * Closes connection with download service. Queries registered will also be unregistered.
     */

    public void closeConnection() {
        // Closing without a start, or closing twice, only logs and returns. No exception is
        // thrown.
        if (!started) {
            Logger.w("DownloadClient", "closeConnection() called without a previous startConnection() call.");
            return;
        }
        else if (closed) {
            Logger.w("DownloadClient", "closeConnection() called multiple times on " + toString());
            return;
        }
        // Unregister message 104 is only sent while connected and only when registration args were
        // given, mirroring the message sent on connect.
        if (serviceMessenger != null) {
            if (queryArgs != null) {
                Message msg = Message.obtain(null, 104);
                msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                }
                catch (RemoteException ignored) {
                }
            }
            serviceMessenger = null;
            replyMessenger = null;
        }
        // Any exception from unbindService is swallowed, and the connection is nulled, so close
        // still completes.
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            }
            catch (Exception ignored) {
            }
            serviceConnection = null;
        }
        // Pending query, single-query and delete listeners are left in their lists. Replies that
        // arrive later are dropped by the handler because closed is now true.
        serviceReady = false;
        closed = true;
        if (Logger.DEBUG)
            Logger.d("DownloadClient", toString() + " closes.");
    }

    public interface OperationListener {
        void onSuccess(int oldValue, int newValue, String summary);
        void onError(int errorCode, String errorMsg);
        void onProgress(int percent);
    }

    /**
     * Sends an operation request to the service; the result and progress are reported to the listener.
     */

    public void sendRequest(int requestCode, int largerRequestCode, OperationListener listener) {
        // Error code 1 means the client is not started or is already closed. Code 3 means no
        // service messenger yet. A null listener is allowed and simply gets no report.
        if (!isUsable()) {
            if (listener != null)
                listener.onError(1, "Client in illegal state");
            return;
        }
        if (serviceMessenger == null || replyMessenger == null) {
            if (listener != null)
                listener.onError(3, "Service not connected");
            return;
        }
        // Stored before sending so a reply cannot arrive before the listener is in place. Message
        // 1000 carries both codes as arg1 and arg2.
        operationListener = listener;
        Message msg = Message.obtain(null, 1000, requestCode, largerRequestCode);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        }
        catch (RemoteException ignored) {
        }
    }

    /**
     * Waits for download service to be ready, with a max number of <code>maxLoops</code> of 10 ms sleep periods.
     */

    public void waitServiceReady2(int maxLoops) {
        if (!isUsable())
            return;
        // Without registration args no registration is sent, so per the log message the ready flag
        // would never arrive, and waiting is skipped.
        if (queryArgs == null) {
            Logger.e("DownloadClient", "Register args is null, would never receive service ready msg on " + toString());
            return;
        }
        long startTime = 0;
        if (Logger.DEBUG)
            startTime = System.currentTimeMillis();
        // The do-while checks the flag before each 10 ms sleep. maxLoops 3 allows up to three
        // sleeps (about 30 ms), and maxLoops 0 still allows one. The method returns nothing, so
        // callers check isServiceReady afterwards. An interrupt ends the wait early.
        int i = 0;
        try {
            do {
                if (serviceReady)
                    break;
                Thread.sleep(10);
            } while (++i < maxLoops);
        }
        catch (InterruptedException ignored) {
        }
        if (Logger.DEBUG)
            Logger.d("DownloadClient", "waitServiceReady() cost " + (System.currentTimeMillis() - startTime) + " ms, loop count = " + i);
    }

    /**
     * Each instance receives its request id at construction, through the RequestListener field
     * initializer.
     */
    public static abstract class QueryListener extends RequestListener {
        public abstract void onResult(boolean success, ArrayList<DownloadItem> items);
    }

    /**
     * Performs query with detached query args and listener. Note that the query listeners and the item will NOT be cleared
     * when {@link #closeConnection()} is called.
     */

    public void query2(QueryArgs args, QueryListener listener) {
        // A null listener throws before any state check. Every other failure is reported through
        // onResult(false, null).
        if (listener == null)
            throw new NullPointerException("query() called with null listener");
        if (!isUsable()) {
            listener.onResult(false, null);
            return;
        }

        // Copying the messengers to locals keeps the null check and the send on the same objects
        // if a disconnect clears the fields in between.
        Messenger messenger = serviceMessenger;
        Messenger replyMessenger = this.replyMessenger;
        if (messenger == null || replyMessenger == null) {
            Logger.w("DownloadClient", "Query failed, download service not connected yet.");
            listener.onResult(false, null);
            return;
        }

        if (queryListeners == null)
            queryListeners = Collections.synchronizedList(new ArrayList<QueryListener>());
        // Registered before sending so that the handler's reply 21 always finds it. Passing the
        // same listener object twice adds two entries sharing one request id.
        queryListeners.add(listener);

        // Outgoing message 22 carries client and request ids. With null args only the ids are
        // sent.
        Message msg = Message.obtain(null, 22);
        Bundle b = msg.getData();
        b.putInt("_client_id", clientId);
        b.putInt("_request_id", listener.getRequestId());
        if (args != null) {
            b.putInt("_filled_flags", args.flags);
            if (args.keys != null) {
                b.putStringArray("_keys", args.keys);
                putValues(b, args.values);
            }
        }
        msg.replyTo = replyMessenger;
        try {
            messenger.send(msg);
        }
        catch (RemoteException ignored) {
        }
    }

    /**
     * Gives every listener instance a unique id from a static seed, so the first listener gets
     * 101. The seed is separate from the client seed but shares the same lock.
     */
    private static abstract class RequestListener {
        private static int requestIdSeed = 100;
        private int requestId = nextRequestId();

        private static int nextRequestId() {
            synchronized (lock) {
                return ++requestIdSeed;
            }
        }

        int getRequestId() {
            return requestId;
        }
    }

    /**
     * Performs query with detached query args and listener (synchronously). After the method returns, if the returned value is non-null,
     * the result is found; otherwise it's not. Try again if interested.
     */

    public ArrayList<DownloadItem> queryAndWait2(QueryArgs args, int maxLoops) {
        if (Logger.DEBUG)
            Logger.d("DownloadClient", "queryAndWait()");
        long startTime = 0;
        if (Logger.DEBUG)
            startTime = System.currentTimeMillis();
        // Slot 0 holds the Boolean success and slot 1 the items. A null in slot 0 means no reply
        // yet. The handler writes both slots on the main looper.
        final Object[] results = {null, null};
        // When the client is unusable or not connected, query2 calls onResult synchronously, so
        // the loop below exits on its first check.
        query2(args, new QueryListener() {
            @Override
            public void onResult(boolean success, ArrayList<DownloadItem> items) {
                results[0] = success;
                results[1] = items;
            }
        });
        int i = 0;
        try {
            do {
                if (results[0] != null)
                    break;
                Thread.sleep(10);
            } while (++i < maxLoops);
        }
        catch (InterruptedException ignored) {
        }
        ArrayList<DownloadItem> items = null;
        // Returns null on failure, timeout or a null "_items". Success with an empty list returns
        // that empty list. After a timeout the listener stays pending and a late reply writes into
        // the unused array.
        if (results[1] instanceof ArrayList)
            items = (ArrayList<DownloadItem>)results[1];
        if (Logger.DEBUG)
            Logger.d("DownloadClient", "queryAndWait() cost " + (System.currentTimeMillis() - startTime) + " ms, loop count = " + i);
        return items;
    }

    /**
     * Single-item counterpart of QueryListener, answered by reply message 12.
     */
    public static abstract class SingleQueryListener extends RequestListener {
        public abstract void onResult(boolean success, DownloadItem item);
    }

    /**
     * Performs query for single item with detached query args and listener. Note that the query listeners and the item will NOT be cleared
     * when {@link #closeConnection()} is called.
     */

    public void querySingle(QueryArgs args, SingleQueryListener listener) {
        // Same flow as query2, but it uses outgoing message 40 and the singleQueryListeners list.
        if (listener == null)
            throw new NullPointerException("query() called with null listener");
        if (!isUsable()) {
            listener.onResult(false, null);
            return;
        }

        Messenger messenger = serviceMessenger;
        Messenger replyMessenger = this.replyMessenger;
        if (messenger == null || replyMessenger == null) {
            Logger.w("DownloadClient", "Query single download item failed, download service not connected yet.");
            listener.onResult(false, null);
            return;
        }

        if (singleQueryListeners == null)
            singleQueryListeners = Collections.synchronizedList(new ArrayList<SingleQueryListener>());
        // Matched by request id when reply 12 arrives. Until then the entry stays pending,
        // including across closeConnection.
        singleQueryListeners.add(listener);

        Message msg = Message.obtain(null, 40);
        Bundle b = msg.getData();
        b.putInt("_client_id", clientId);
        b.putInt("_request_id", listener.getRequestId());
        if (args != null) {
            b.putInt("_filled_flags", args.flags);
            if (args.keys != null) {
                b.putStringArray("_keys", args.keys);
                putValues(b, args.values);
            }
        }
        msg.replyTo = replyMessenger;
        try {
            messenger.send(msg);
        }
        catch (RemoteException ignored) {
        }
    }

    /**
     * Performs query with detached query args and listener (synchronously). After the method returns, if the returned value is non-null,
     * the result is found; otherwise it's not. Try again if interested.
     */

    public DownloadItem querySingleAndWait2(QueryArgs args, int maxLoops) {
        if (Logger.DEBUG)
            Logger.d("DownloadClient", "querySingleAndWait()");
        long startTime = 0;
        if (Logger.DEBUG)
            startTime = System.currentTimeMillis();
        // Same result slots as queryAndWait2: slot 0 for success, slot 1 for the item.
        final Object[] results = {null, null};
        querySingle(args, new SingleQueryListener() {
            @Override
            public void onResult(boolean success, DownloadItem item) {
                results[0] = success;
                results[1] = item;
            }
        });
        int i = 0;
        try {
            do {
                if (results[0] != null)
                    break;
                Thread.sleep(10);
            } while (++i < maxLoops);
        }
        catch (InterruptedException ignored) {
        }
        // Null on timeout, on failure, or when the reply's "_suc" is false. The handler only reads
        // "_item" on success.
        DownloadItem item = (DownloadItem)results[1];
        if (Logger.DEBUG)
            Logger.d("DownloadClient", "querySingleAndWait() cost " + (System.currentTimeMillis() - startTime) + " ms, loop count = " + i);
        return item;
    }

    /**
     * Listener for delete requests, answered by reply message 22 with the affected items.
     */
    public static abstract class DeleteListener extends RequestListener {
        public abstract void onResult(boolean success, ArrayList<DownloadItem> items);
    }

    /**
     * Performs delete with detached query args and listener. Note that the query listeners and the item will NOT be cleared
     * when {@link #closeConnection()} is called.
     */

    public void delete2(QueryArgs args, DeleteListener listener) {
        // Same flow as query2, but it uses outgoing message 23 and the deleteListeners list. Reply
        // code 22 here is an incoming code, distinct from the outgoing query code 22.
        if (listener == null)
            throw new NullPointerException("delete() called with null listener");
        if (!isUsable()) {
            listener.onResult(false, null);
            return;
        }

        Messenger messenger = serviceMessenger;
        Messenger replyMessenger = this.replyMessenger;
        if (messenger == null || replyMessenger == null) {
            Logger.w("DownloadClient", "Delete failed, download service not connected yet.");
            listener.onResult(false, null);
            return;
        }

        if (deleteListeners == null)
            deleteListeners = Collections.synchronizedList(new ArrayList<DeleteListener>());
        deleteListeners.add(listener);

        Message msg = Message.obtain(null, 23);
        Bundle b = msg.getData();
        b.putInt("_client_id", clientId);
        b.putInt("_request_id", listener.getRequestId());
        if (args != null) {
            b.putInt("_filled_flags", args.flags);
            if (args.keys != null) {
                b.putStringArray("_keys", args.keys);
                putValues(b, args.values);
            }
        }
        msg.replyTo = replyMessenger;
        try {
            messenger.send(msg);
        }
        catch (RemoteException ignored) {
        }
    }

    /**
     * Runs on the context's main looper. The weak reference lets the client be garbage-collected
     * while the service still holds the reply messenger. The id and identifier are copied for
     * logging after collection.
     */
    private static class ClientHandler extends Handler {
        private WeakReference<DownloadClient> clientRef;
        private String identifier;
        private int clientId;

        ClientHandler(DownloadClient client) {
            super(client.context.getMainLooper());
            this.clientRef = new WeakReference<>(client);
            this.identifier = client.identifier;
            this.clientId = client.clientId;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages for a collected or closed client are logged and dropped, so no listener is
            // called after closeConnection.
            DownloadClient client = clientRef.get();
            if (client == null) {
                Log.w("DownloadClient", "[id=" + clientId + ", identifier=" + identifier + "] is recycled.");
                return;
            }
            else if (client.closed) {
                Log.w("DownloadClient", client.toString() + " is closed when handling msg " + msg.what);
                return;
            }
            if (Logger.DEBUG)
                Logger.d("DownloadClient", client.toString() + " handles msg " + msg.what);
            switch (msg.what) {
                case 1:
                    // The flag is set before the callback, so isServiceReady is already true
                    // inside onServiceReady.
                    client.serviceReady = true;
                    if (client.connectionListener != null)
                        client.connectionListener.onServiceReady();
                    break;
                case 7:
                    if (client.itemListener != null) {
                        Bundle b = msg.getData();
                        // The class loader must be set before getParcelable so the bundle can
                        // unmarshal DownloadItem. The same step precedes every item read below.
                        b.setClassLoader(DownloadItem.class.getClassLoader());
                        DownloadItem item = b.getParcelable("_item");
                        client.itemListener.onItemAdded(item);
                    }
                    break;
                case 5:
                    if (client.itemListener != null) {
                        Bundle b = msg.getData();
                        b.setClassLoader(DownloadItem.class.getClassLoader());
                        DownloadItem item = b.getParcelable("_item");
                        client.itemListener.onItemRemoved(item);
                    }
                    break;
                case 6:
                    if (client.itemListener != null) {
                        Bundle b = msg.getData();
                        b.setClassLoader(DownloadItem.class.getClassLoader());
                        DownloadItem item = b.getParcelable("_item");
                        client.itemListener.onItemChanged(item);
                    }
                    break;
                case 12:
                    // b and requestId, declared in this case, stay in scope for the later cases,
                    // which reassign them before use.
                    Bundle b = msg.getData();
                    b.setClassLoader(DownloadItem.class.getClassLoader());
                    int requestId = b.getInt("_request_id");
                    if (client.singleQueryListeners != null) {
                        SingleQueryListener queryListener = null;
                        // Iterating a synchronizedList requires holding its lock. Only the first
                        // entry with a matching id is removed, and the callback runs after the
                        // lock is released.
                        synchronized (client.singleQueryListeners) {
                            for (Iterator<SingleQueryListener> iter = client.singleQueryListeners.iterator();
                                 iter.hasNext(); ) {
                                SingleQueryListener listener = iter.next();
                                if (listener.getRequestId() == requestId) {
                                    queryListener = listener;
                                    iter.remove();
                                    break;
                                }
                            }
                        }
                        if (queryListener != null) {
                            boolean suc = b.getBoolean("_suc");
                            // The item is read only when "_suc" is true. Otherwise the listener
                            // receives null.
                            queryListener.onResult(suc, suc ? (DownloadItem)b.getParcelable("_item") : null);
                        }
                        else
                            Logger.w("DownloadClient", "No single query listener is found for request [id=" + requestId + "], client = " + client.toString());
                    }
                    else
                        Logger.w("DownloadClient", "No single query listeners are pending, client = " + client.toString());
                    break;
                case 21:
                    b = msg.getData();
                    b.setClassLoader(DownloadItem.class.getClassLoader());
                    requestId = b.getInt("_request_id");
                    if (client.queryListeners != null) {
                        QueryListener queryListener = null;
                        synchronized (client.queryListeners) {
                            for (Iterator<QueryListener> iter = client.queryListeners.iterator();
                                 iter.hasNext(); ) {
                                QueryListener queryListener1 = iter.next();
                                if (queryListener1.getRequestId() == requestId) {
                                    queryListener = queryListener1;
                                    iter.remove();
                                    break;
                                }
                            }
                        }
                        // Always reports success as true. The list is whatever "_items" holds,
                        // possibly null if the key is absent.
                        if (queryListener != null)
                            queryListener.onResult(true, b.getParcelableArrayList("_items"));
                        else
                            Logger.w("DownloadClient", "No query listener is found for request [id=" + requestId + "], client = " + client.toString());
                    }
                    else
                        Logger.w("DownloadClient", "No query listeners are pending, client = " + client.toString());
                    break;
                case 22:
                    b = msg.getData();
                    b.setClassLoader(DownloadItem.class.getClassLoader());
                    requestId = b.getInt("_request_id");
                    if (client.deleteListeners != null) {
                        DeleteListener deleteListener = null;
                        synchronized (client.deleteListeners) {
                            for (Iterator<DeleteListener> iter = client.deleteListeners.iterator();
                                 iter.hasNext(); ) {
                                DeleteListener deleteListener1 = iter.next();
                                if (deleteListener1.getRequestId() == requestId) {
                                    deleteListener = deleteListener1;
                                    iter.remove();
                                    break;
                                }
                            }
                        }
                        // Same matching as query replies, but over deleteListeners. Success is
                        // always reported as true.
                        if (deleteListener != null)
                            deleteListener.onResult(true, b.getParcelableArrayList("_items"));
                        else
                            Logger.w("DownloadClient", "No delete listener is found for request [id=" + requestId + "], client = " + client.toString());
                    }
                    else
                        Logger.w("DownloadClient", "No delete listeners are pending, client = " + client.toString());
                    break;
                case 2000:
                    // With no operation listener the message is dropped. "_status" selects
                    // onSuccess with the old and new values and summary, or onError with the
                    // service's code and message.
                    if (client.operationListener == null)
                        return;
                    b = msg.getData();
                    boolean status = b.getBoolean("_status");
                    if (status)
                        client.operationListener.onSuccess(b.getInt("_old_v"), b.getInt("_new_v"), b.getString("_summary"));
                    else
                        client.operationListener.onError(b.getInt("_err_code"), b.getString("_err_msg"));
                    break;
                case 2001:
                    // Progress percent arrives in arg1. This is the last case, so no break is
                    // needed.
                    if (client.operationListener != null)
                        client.operationListener.onProgress(msg.arg1);
            }
        }
    }

    public interface ItemListener {
        /**
         * Called when the download item is changed (partially or entirely).
         */
        void onItemChanged(DownloadItem item);

        /**
         * Called when the download is added to the client.
         */

        void onItemAdded(DownloadItem item);

        /**
         * Called when the download is removed from the client.
         */
        void onItemRemoved(DownloadItem item);
    }

    /**
     * No-op implementation for callers that only care about some item events.
     */
    public static class EmptyItemListener implements ItemListener {
        @Override
        public void onItemChanged(DownloadItem item) {
        }

        @Override
        public void onItemAdded(DownloadItem item) {
        }

        @Override
        public void onItemRemoved(DownloadItem item) {
        }
    }

    /**
     * Defines values that specify query arguments.
     */

    public static class QueryArgs {
        /**
         * Arrays are stored by reference, so changes made after construction appear in messages
         * built later.
         */
        private String[] keys; // May be null for none
        private Object[] values; // May be null for none
        /**
         * Sent as "_filled_flags". The constructor always sets bit 0.
         */
        private int flags;

        /**
         * Requires keys and values to be both null, or both non-null with equal length. For
         * example, keys {"a","b"} with values {1L} throws IllegalArgumentException.
         */
        public QueryArgs(String[] keys, Object[] values, int flags) {
            if (keys != null || values != null) {
                if (keys == null)
                    throw new IllegalArgumentException("'keys' is null but 'values' is non-null");
                else if (values == null)
                    throw new IllegalArgumentException("'keys' is non-null but 'values' is null");
                else if (keys.length != values.length)
                    throw new IllegalArgumentException("length of 'keys' and of 'values' are not equal");
            }
            // Forces bit 0 on: flags 4 becomes 5, flags 0 becomes 1, and flags 3 stays 3.
            if (((flags >> 0) & 1) == 0)
                flags |= 1;
            this.keys = keys;
            this.values = values;
            this.flags = flags;
        }
    }
}
