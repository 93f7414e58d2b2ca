/*
 * Renders a countdown text from the Long stored in its item, choosing a format with days only when
 * the day part is non-zero.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.util2.AppUtils;

/**
 * Shows a countdown; data holds the remaining time passed to AppUtils.splitDuration.
 */
public class DownTimeViewHolder extends BaseViewHolder<Long> {
    public DownTimeViewHolder(Context context, ViewGroup container) {
        super(context, container, R.layout.item_down_time);
    }

    /**
     * Index 0 of the split decides the format and indexes 1 to 3 fill the rest: [0, 5, 3, 9] uses
     * fmt_time_count_down with 5, 3 and 9, while [2, 5, 3, 9] uses the with-days format with all
     * four.
     */
    private String getCountDownTimeStr(long downTime) {
        int[] countDownTimes = AppUtils.splitDuration(downTime);
        if (countDownTimes[0] == 0) {
            return itemView.getContext().getResources().getString(R.string.fmt_time_count_down,
                    countDownTimes[1], countDownTimes[2], countDownTimes[3]);
        } else {
            return itemView.getContext().getResources().getString(R.string.fmt_time_count_down_with_days,
                    countDownTimes[0], countDownTimes[1], countDownTimes[2], countDownTimes[3]);
        }
    }

    @Override
    public void onBindView() {
        TextView timeTextView = itemView.findViewById(R.id.time);
        // The text is set once per bind; nothing here refreshes it as time passes.
        timeTextView.setText(getCountDownTimeStr(mNewUserItemData.data));
    }
}
