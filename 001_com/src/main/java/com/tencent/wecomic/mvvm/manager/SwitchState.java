/*
 * Wraps one enabled flag that has no setter, so its value is fixed when the object is built.
 */
package com.tencent.wecomic.mvvm.manager;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 状态
 */
public final class SwitchState {
    private boolean enabled;

    public final boolean getEnabled() {
        return this.enabled;
    }

    public SwitchState(boolean enabled) {
        this.enabled = enabled;
    }

    // 默认参数构造：mask 第 1 位置位时 enabled 取默认值 true
    public SwitchState(boolean enabled, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? true : enabled);
    }

    /**
     * The mask of 1 overrides the false argument, so new SwitchState() is enabled.
     */
    public SwitchState() {
        this(false, 1, (DefaultConstructorMarker) null);
    }
}
