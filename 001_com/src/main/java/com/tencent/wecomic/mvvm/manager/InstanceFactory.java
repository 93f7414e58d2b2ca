package com.tencent.wecomic.mvvm.manager;

import i.f0.c.m_2;

final class InstanceFactory extends m_2<StateManager> implements i.f0.b.a<StateManager> {

    public static final InstanceFactory INSTANCE = new InstanceFactory();

    InstanceFactory() {
        super(0);
    }

    @Override
    public final StateManager c() {
        // Creates a new manager on each call; the lazy wrapper makes sure this happens only once.
        return new StateManager(null);
    }
}
