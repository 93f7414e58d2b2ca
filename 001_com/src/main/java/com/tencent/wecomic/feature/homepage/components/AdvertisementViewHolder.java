/*
 * Placeholder row that inflates an empty layout and holds no data of its own. On each bind it
 * posts a new Sentinel event to the default EventBus for any subscribers registered for that type.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;

import com.tencent.wecomic.R;
import com.tencent.wecomic.util.Sentinel;

import org.greenrobot.eventbus.EventBus;

public class AdvertisementViewHolder extends BaseViewHolder {

    public AdvertisementViewHolder(Context context) {
        this(context, null);
    }

    public AdvertisementViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.empty_layout);
    }

    @Override
    public void onBindView() {
        EventBus.getDefault().post(new Sentinel());
    }
}
