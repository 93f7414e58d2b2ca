/*
 * Supplies the adapter NetworkCheckViewModel creates lazily for its test items, through the shared
 * INSTANCE passed to LazyKt.lazy.
 */
package com.tencent.wecomic.networkcheck;

import com.tencent.lib.multi.MultiTypeAdapter;
import com.tencent.wecomic.setting.testing.TestItem;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TestItemListFactory extends Lambda<MultiTypeAdapter<TestItem>> implements Function0<MultiTypeAdapter<TestItem>> {
    public static final TestItemListFactory INSTANCE = new TestItemListFactory();

    TestItemListFactory() {
        super(0);
    }

    @Override
    public final MultiTypeAdapter<TestItem> invoke() {
        return new MultiTypeAdapter<>();
    }
}
