/*
 * Builds the text view for ActivityInfoView's Lazy. invoke returns a new AppCompatTextView on the
 * context captured at construction, and the Lazy calls it only once.
 */
package com.tencent.wecomic.ranking.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TvInfoFactory extends Lambda<AppCompatTextView> implements Function0<AppCompatTextView> {
    final Context context;

    TvInfoFactory(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public final AppCompatTextView invoke() {
        return new AppCompatTextView(context);
    }
}
