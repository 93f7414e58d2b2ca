/*
 * Static helpers that return RxJava transformers. They subscribe on the computation scheduler,
 * deliver on the Android main thread, and can optionally tie the stream to an AndroidX
 * LifecycleOwner through RxLifecycle, which disposes it on a lifecycle event. The bare Scheduler
 * getters are the single place these thread choices are defined.
 */
package com.tencent.wecomic.net.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle3.LifecycleProvider;

import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SchedulerProviders {

    /**
     * The lifecycle binding is applied after observeOn. Through bindToLifecycle the stream ends at
     * the event that pairs with the current state at subscription, for example ON_PAUSE after
     * ON_RESUME.
     */
    public static <T> ObservableTransformer<T, T> applySchedulers(LifecycleOwner lifecycle) {
        final LifecycleProvider<Lifecycle.Event> lifecycleProvider = AndroidLifecycle.createLifecycleProvider(lifecycle);
        return upstream -> upstream.subscribeOn(computation())
                .observeOn(ui())
                .compose(lifecycleProvider.bindToLifecycle());
    }

    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return upstream -> upstream.subscribeOn(computation())
                .observeOn(ui());
    }

    public static <T> ObservableTransformer<T, T> bindToLifecycle(LifecycleOwner lifecycle) {
        final LifecycleProvider<Lifecycle.Event> lifecycleProvider = AndroidLifecycle.createLifecycleProvider(lifecycle);
        return upstream -> upstream.compose(lifecycleProvider.bindToLifecycle());
    }

    /**
     * Unlike bindToLifecycle, the stream ends at exactly the given event, whatever the state is at
     * subscription.
     */
    public static <T> ObservableTransformer<T, T> bindUntilEvent(LifecycleOwner lifecycle, Lifecycle.Event event) {
        final LifecycleProvider<Lifecycle.Event> lifecycleProvider = AndroidLifecycle.createLifecycleProvider(lifecycle);
        return upstream -> upstream.compose(lifecycleProvider.bindUntilEvent(event));
    }

    public static Scheduler computation() {
        return Schedulers.computation();
    }

    /**
     * None of the transformers here use this scheduler; it is exposed for callers that choose it
     * themselves.
     */
    public static Scheduler io() {
        return Schedulers.io();
    }

    public static Scheduler ui() {
        return AndroidSchedulers.mainThread();
    }

}
