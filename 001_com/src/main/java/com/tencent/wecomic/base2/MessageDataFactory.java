package com.tencent.wecomic.base2;

import i.f0.b.a;
import i.f0.c.m_2;

final class MessageDataFactory extends m_2<TimedLiveData<String>> implements a<TimedLiveData<String>> {
    public static final MessageDataFactory INSTANCE = new MessageDataFactory();

    MessageDataFactory() {
		super(0);
	}

    @Override
    public final TimedLiveData<String> c() {
        return new TimedLiveData<String>();
	}
}
