/*
 * Zero-argument Kotlin function that builds a new StateManager each time it is invoked.
 * StateManager's lazy holder calls it once and caches the result.
 */
package com.tencent.wecomic.mvvm.manager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class InstanceFactory extends Lambda<StateManager> implements Function0<StateManager> {

    public static final InstanceFactory INSTANCE = new InstanceFactory();

    InstanceFactory() {
        super(0);
    }

    @Override
    public final StateManager invoke() {
        return new StateManager(null);
    }
}
