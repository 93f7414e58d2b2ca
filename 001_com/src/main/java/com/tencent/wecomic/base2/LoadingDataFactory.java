/*
 * Singleton no-argument function that builds a new TimedLiveData of Boolean on each call;
 * LoadingState passes it to lazy for its loading flag.
 */
package com.tencent.wecomic.base2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LoadingDataFactory extends Lambda<TimedLiveData<Boolean>> implements Function0<TimedLiveData<Boolean>> {
    public static final LoadingDataFactory INSTANCE = new LoadingDataFactory();

    LoadingDataFactory() {
		super(0);
	}

    @Override
    public final TimedLiveData<Boolean> invoke() {
        return new TimedLiveData<Boolean>();
	}
}
