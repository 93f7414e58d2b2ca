/*
 * Holds one shared StateLiveData of SwitchState values, reached through getInstance. The static
 * block wraps InstanceFactory in a synchronized Kotlin Lazy. The first getInstance call builds the
 * instance under a lock, and every later call returns the same one.
 */
package com.tencent.wecomic.mvvm.manager;

import com.tencent.wecomic.base2.core.StateLiveData;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 使用懒加载方式，保证该类是单例
 */
public final class StateManager {

    private final StateLiveData<SwitchState> states = new StateLiveData();

    public final StateLiveData<SwitchState> getStates() {
        return this.states;
    }

    private StateManager() {
    }

    /**
     * The marker is ignored. This public constructor is what InstanceFactory calls, since the
     * no-argument one is private.
     */
    public StateManager(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Companion {
        private Companion() {
        }

        public final StateManager getInstance() {
            Lazy lazy = getLazyInstance();
            Companion companion = StateManager.Companion;
            return (StateManager) lazy.getValue();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private static final Lazy lazyInstance;

    public static final Lazy getLazyInstance() {
        return lazyInstance;
    }

    public static final Companion Companion;

    public static StateManager getInstance() {
        return Companion.getInstance();
    }

    static {
        // lazyInstance is assigned before Companion exists, so getInstance always finds the holder
        // in place.
        Lazy lazy = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, InstanceFactory.INSTANCE);
        lazyInstance = lazy;
        Companion = new Companion(null);
    }
}
