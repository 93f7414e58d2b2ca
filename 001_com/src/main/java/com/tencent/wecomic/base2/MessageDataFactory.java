/*
 * Singleton no-argument function that builds a new TimedLiveData of String on each call;
 * LoadingState passes it to lazy for its message text.
 */
package com.tencent.wecomic.base2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MessageDataFactory extends Lambda<TimedLiveData<String>> implements Function0<TimedLiveData<String>> {
    public static final MessageDataFactory INSTANCE = new MessageDataFactory();

    MessageDataFactory() {
		super(0);
	}

    @Override
    public final TimedLiveData<String> invoke() {
        return new TimedLiveData<String>();
	}
}
