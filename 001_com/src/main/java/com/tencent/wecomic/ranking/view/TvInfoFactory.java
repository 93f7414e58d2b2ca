package com.tencent.wecomic.ranking.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import h.h0.b.a;
import h.h0.c.m;

/**
 * Lazy initializer that builds the label text view for ActivityInfoView from the given context.
 */
final class TvInfoFactory extends m<AppCompatTextView> implements a<AppCompatTextView> {
    final Context context;

    TvInfoFactory(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public final AppCompatTextView a() {
        return new AppCompatTextView(context);
    }
}
