/*
 * Shows the whole-list retry row: tapping error_retry posts RetryEvent(false) on the default
 * EventBus. The section variant posts true instead, so subscribers can tell the two apart.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.wecomic.R;
import com.tencent.wecomic.event.RetryEvent;

import org.greenrobot.eventbus.EventBus;

public class LoadRetryViewHolder extends BaseViewHolder<Object> {
    public LoadRetryViewHolder(Context context, ViewGroup container) {
        super(context, container, R.layout.item_load_retry);
    }

    @Override
    public void onBindView() {
        View retryView = itemView.findViewById(R.id.error_retry);
        // Each bind sets a new listener, replacing the one from a previous bind of this holder.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new RetryEvent(false));
            }
        });
    }
}
