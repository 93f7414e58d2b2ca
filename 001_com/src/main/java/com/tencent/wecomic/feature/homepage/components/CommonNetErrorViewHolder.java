/*
 * Shows the home page network error view, stretched to fill the list, with a retry button. A
 * debounced click on retry posts a HomePageRefreshEvent on the default EventBus and does not touch
 * any module data.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;

import com.tencent.wecomic.R;
import com.tencent.wecomic.custom.ClickDebounceListener;
import com.tencent.wecomic.event.HomePageRefreshEvent;

import org.greenrobot.eventbus.EventBus;

public class CommonNetErrorViewHolder extends BaseViewHolder {
    public CommonNetErrorViewHolder(Context context) {
        this(context, null);
    }

    public CommonNetErrorViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.component_home_page_common_net_error);
    }

    @Override
    public void onBindView() {
        // Inflated without a parent, the view has no params. MATCH_PARENT (-1) in both directions
        // lets it fill the list.
        if (itemView.getLayoutParams() == null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
            itemView.setLayoutParams(layoutParams);
        }
        // The listener is attached again on every bind.
        itemView.findViewById(R.id.tv_home_error_retry).setOnClickListener(new ClickDebounceListener(
                1000L,
                new Runnable() {
                    @Override
                    public void run() {
                        // HomePageFragment reloads the home page on this event.
                        EventBus.getDefault().post(new HomePageRefreshEvent());
                    }
                })
        );
    }
}
