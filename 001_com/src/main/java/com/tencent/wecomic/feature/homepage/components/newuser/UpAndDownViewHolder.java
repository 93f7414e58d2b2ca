/*
 * Renders a toggle row whose bound Boolean is the current expanded state. When true, the row shows
 * the "view less" text with an up arrow; when false, it shows "more free" with a down arrow. A tap
 * posts an ExpandStateChangedEvent carrying the opposite state on the default EventBus. The holder
 * never changes its own data, so the label only changes when a subscriber rebinds the row.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.event.ExpandStateChangedEvent;

import org.greenrobot.eventbus.EventBus;

public class UpAndDownViewHolder extends BaseViewHolder<Boolean> {
    public UpAndDownViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.item_up_and_down);
    }

    @Override
    public void onBindView() {
        TextView textView = itemView.findViewById(R.id.text);
        textView.setText(mNewUserItemData.data ? R.string.view_less : R.string.more_free);
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(mNewUserItemData.data ? R.mipmap.ic_arrow_up : R.mipmap.ic_arrow_down, 0, 0, 0);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event carries the negated current value. A null data value would fail on
                // unboxing here and in onBindView.
                EventBus.getDefault().post(new ExpandStateChangedEvent(!mNewUserItemData.data));
            }
        });

        ViewClickCoolDownSet.setClickCoolDown(itemView);
    }
}
