/*
 * Builds VerticalTabLayout's adapter for LazyKt.lazy. Each call to invoke returns a new, empty
 * MultiTypeAdapter of tab items, and the shared instance carries no state.
 */
package com.tencent.wecomic.ranking.view;

import com.tencent.lib.multi.MultiTypeAdapter;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AdapterFactory extends Lambda<MultiTypeAdapter<VerticalTabLayout.TabItem>> implements Function0<MultiTypeAdapter<VerticalTabLayout.TabItem>> {
    public static final AdapterFactory instance = new AdapterFactory();

    AdapterFactory() {
        super(0);
    }

    @Override
    public final MultiTypeAdapter<VerticalTabLayout.TabItem> invoke() {
        return new MultiTypeAdapter<>();
    }
}
