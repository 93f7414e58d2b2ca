package com.tencent.wecomic.mvvm.manager;

import com.tencent.wecomic.base2.core.StateLiveData;

import i.f0.c.g_2;
import i.h_2;
import i.j_2;
import i.m_2;
import i.n;

/**
 * 使用懒加载方式，保证该类是单例
 */
@n
public final class StateManager {

    private final StateLiveData<SwitchState> states = new StateLiveData();

    public final StateLiveData<SwitchState> getStates() {
        return this.states;
    }

    private StateManager() {
    }

    /**
     * The marker is ignored; this constructor gives InstanceFactory a way to build the instance.
     */
    public StateManager(g_2 marker) {
        this();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Every caller gets the one instance held by lazyInstance.
         */
        public final StateManager getInstance() {
            h_2 lazy = getLazyInstance();
            Companion companion = StateManager.Companion;
            return (StateManager) lazy.getValue();
        }

        public Companion(g_2 marker) {
            this();
        }
    }

    private static final h_2 lazyInstance;

    public static final h_2 getLazyInstance() {
        return lazyInstance;
    }

    public static final Companion Companion;

    static {
        // Lazy in SYNCHRONIZED mode: InstanceFactory runs once, on the first getValue(), even
        // across threads.
        h_2 lazy = j_2.a(m_2.SYNCHRONIZED, InstanceFactory.INSTANCE);
        lazyInstance = lazy;
        Companion = new Companion(null);
    }
}
