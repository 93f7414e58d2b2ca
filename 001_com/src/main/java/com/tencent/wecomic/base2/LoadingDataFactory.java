package com.tencent.wecomic.base2;

import i.f0.b.a;
import i.f0.c.m_2;

final class LoadingDataFactory extends m_2<TimedLiveData<Boolean>> implements a<TimedLiveData<Boolean>> {
    public static final LoadingDataFactory INSTANCE = new LoadingDataFactory();

    LoadingDataFactory() {
		super(0);
	}

    @Override
    public final TimedLiveData<Boolean> c() {
        return new TimedLiveData<Boolean>();
	}
}
