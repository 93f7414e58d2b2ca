package com.tencent.wecomic.ranking.view;

import d.f.a.a.a;
import d.f.a.a.b.g_2;

import h.h0.c.m;

/**
 * Lazy initializer that creates the tab strip's adapter.
 */
final class AdapterFactory extends m<a<VerticalTabLayout.TabItem, g_2>> implements h.h0.b.a<a<VerticalTabLayout.TabItem, g_2>> {
    public static final AdapterFactory instance = new AdapterFactory();

    AdapterFactory() {
        super(0);
    }

    @Override
    public final a<VerticalTabLayout.TabItem, g_2> a() {
        return new a<>();
    }
}
