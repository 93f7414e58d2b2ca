/*
 * Shows the item_loading layout; the row carries no data, so binding does nothing.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import android.content.Context;
import android.view.ViewGroup;

import com.tencent.wecomic.R;

public class LoadingViewHolder extends BaseViewHolder<Object> {
    public LoadingViewHolder(Context context, ViewGroup container) {
        super(context, container, R.layout.item_loading);
    }

    @Override
    public void onBindView() {
    }
}
