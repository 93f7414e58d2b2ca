/*
 * In-process publish/subscribe keyed by integer event codes. Watchers register per event and are
 * held only through weak references, so registering does not keep them alive. sendEvent delivers
 * to each live, enabled watcher on the Android main thread: inline when already there, otherwise
 * posted through the RxAndroid main-thread scheduler. Entries whose watcher has been collected
 * stay in the lists and are only logged when dispatch reaches them.
 */
package com.tencent.wecomic;

import android.os.Looper;
import android.util.SparseArray;

import app.config.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EventManager {
    /**
     * Maps an event code to its watchers in registration order; the list for a code is created on
     * its first register.
     */
    private SparseArray<ArrayList<WeakReference<EventManager.Watcher>>> observers = new SparseArray<>();

    EventManager() {
    }

    /**
     * Registering the same watcher twice adds two entries, so it receives each event twice; a null
     * watcher is ignored.
     */
    public void register(int event, EventManager.Watcher observer) {
        if (observer == null) {
            return;
        }

        ArrayList<WeakReference<EventManager.Watcher>> observerList = observers.get(event);
        if (observerList == null) {
            observerList = new ArrayList<>();
            observers.put(event, observerList);
        }
        observerList.add(new WeakReference<>(observer));
    }

    /**
     * Walks backwards so removing an index does not shift entries not yet visited; every entry for
     * this watcher is removed, and duplicates are counted.
     */
    public void unregister(int event, EventManager.Watcher observer) {
        if (observer == null) {
            return;
        }

        ArrayList<WeakReference<EventManager.Watcher>> observerList = observers.get(event);
        if (observerList != null) {
            int count = 0;
            for (int i = observerList.size() - 1; i >= 0; i--) {
                if (observerList.get(i).get() == observer) {
                    count ++;
                    observerList.remove(i);
                }
            }
            Logger.info("EventManager", "Observer removed, " + count + " effected");
        } else {
            Logger.warn("EventManager", "No observers registered with event " + eventName(event));
        }
    }

    public void send(int event) {
        sendEvent(event, (Object[]) null);
    }

    /**
     * Off the main thread, delivery is queued and this call returns before watchers run. objects
     * is null when called through send.
     */
    public void sendEvent(final int event, final Object... objects) {
        Logger.info("EventManager", "sendEvent, event = " + eventName(event)
                + ", event code = " + event + " thread:" + Thread.currentThread());
        ArrayList<WeakReference<EventManager.Watcher>> observerList = observers.get(event);
        if (observerList != null) {
            // A copy of the list is walked, so a watcher that registers or unregisters for the
            // same event during dispatch does not change which watchers this pass visits.
            final ArrayList<WeakReference<EventManager.Watcher>> snapshot = new ArrayList<>(observerList);
            final int count = snapshot.size();
            for (int i = 0; i < count; i++) {
                final EventManager.Watcher watcher = snapshot.get(i).get();
                if (watcher != null) {
                    // The enabled flag is checked when the event is sent, not when a posted
                    // delivery later runs; a disabled watcher stays registered and gets later
                    // events once re-enabled.
                    if (watcher.mEnabled) {
                        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                            AndroidSchedulers.mainThread().scheduleDirect(() -> watcher.onEvent(event, objects));
                        } else {
                            watcher.onEvent(event, objects);
                        }
                    } else {
                        Logger.info("EventManager", "Watcher " + watcher + " is disabled");
                    }
                } else {
                    Logger.warn("EventManager", "A watcher is recycled by system, it was observing " + eventName(event));
                }
            }
        }
    }

    /**
     * Only used for log text; any code other than 1 or 2 logs as "Unknown event".
     */
    private static String eventName(int event) {
        switch (event) {
            case 1: return "EVENT_READ_HISTORY_CHANGED";
            case 2: return "EVENT_ITEM_FAV_CHANGED";
            default: return "Unknown event";
        }
    }

    /**
     * The manager holds watchers weakly, so a watcher referenced nowhere else can be collected and
     * stop receiving events.
     */
    public static abstract class Watcher {
        boolean mEnabled = true;

        public abstract void onEvent(int event, Object... objects);

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }
    }
}
