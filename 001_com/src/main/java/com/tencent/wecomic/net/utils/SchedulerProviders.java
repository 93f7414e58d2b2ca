package com.tencent.wecomic.net.utils;

import androidx.lifecycle.q;

import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;

import e.h.a.b;

import g.a.j_2;
import g.a.l_2;
import g.a.v.a;

public class SchedulerProviders {

    /**
     * Subscribes on the computation scheduler, delivers results on the UI thread, and ends the
     * stream according to the given lifecycle.
     */
    public static <T> j_2<T, T> applySchedulers(q lifecycle) {
        final b lifecycleProvider = AndroidLifecycle.d(lifecycle);
        return upstream -> upstream.b(computation())
                .a(ui())
                .a(lifecycleProvider.a());
    }

    public static <T> j_2<T, T> applySchedulers() {
        return upstream -> upstream.b(computation())
                .a(ui());
    }

    /**
     * Only binds the stream to the lifecycle; scheduling is left to the caller.
     */
    public static <T> j_2<T, T> bindToLifecycle(q lifecycle) {
        final b lifecycleProvider = AndroidLifecycle.d(lifecycle);
        return upstream -> upstream.a(lifecycleProvider.a());
    }

    /**
     * Ends the stream when the lifecycle reaches the given event, rather than the matching
     * opposite event.
     */
    public static <T> j_2<T, T> bindUntilEvent(q lifecycle, androidx.lifecycle.j_2.b event) {
        final b lifecycleProvider = AndroidLifecycle.d(lifecycle);
        return upstream -> upstream.a(lifecycleProvider.a(event));
    }

    public static l_2 computation() {
        return a.a();
    }

    public static l_2 io() {
        return a.b();
    }

    public static l_2 ui() {
        return g.a.n.b.a.a();
    }

}
