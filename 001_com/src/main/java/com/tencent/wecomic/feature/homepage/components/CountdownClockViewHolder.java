/*
 * Shows a countdown label whose value is set from outside through setCountdownClockTime before
 * binding. A positive value shows a fixed prefix string, then a space, then the duration formatted
 * in bold. A value of 0 or less hides the label. The duration is split into day, hour, minute and
 * second parts, and a format without days is used when the day part is 0.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.fragments.SpanAppendBuilder;
import com.tencent.wecomic.util2.AppUtils;

public class CountdownClockViewHolder extends BaseViewHolder<Object> {
    /**
     * Raw duration passed to AppUtils.splitDuration. It defaults to 0, which hides the label.
     */
    private int mCountdownClockTime;

    public CountdownClockViewHolder(Context context) {
        this(context, null);
    }

    public CountdownClockViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.count_down_clock_holder_layout);
    }

    /**
     * Only stores the value. The label changes on the next onBindView.
     */
    public void setCountdownClockTime(int countdownClockTime) {
        this.mCountdownClockTime = countdownClockTime;
    }

    @Override
    public void onBindView() {
        // MATCH_PARENT width (-1) and WRAP_CONTENT height (-2) when the view was inflated without
        // a parent.
        if (itemView.getLayoutParams() == null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
            itemView.setLayoutParams(layoutParams);
        }
        TextView textView = (TextView) itemView.findViewById(R.id.tv_noti_counter_down);
        if (mCountdownClockTime > 0) {
            textView.setVisibility(View.VISIBLE);
            SpanAppendBuilder spanAppendBuilder = new SpanAppendBuilder();
            spanAppendBuilder.append(itemView.getContext().getResources().getString(R.string.user_read_privilege_counter_down));
            spanAppendBuilder.append(' ');
            // Only the time part is bold. The prefix and the space keep the normal style.
            spanAppendBuilder.append(getCountDownTimeStr(), new StyleSpan(Typeface.BOLD),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spanAppendBuilder);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private String getCountDownTimeStr() {
        // Read as four parts in the order day, hour, minute, second. Indexes 0 to 3 are used.
        int[] timeArray = AppUtils.splitDuration(mCountdownClockTime);
        int day = timeArray[0];
        int hour = timeArray[1];
        int minute = timeArray[2];
        int second = timeArray[3];
        // Only the day part decides which format is used. The hour, minute and second parts are
        // always passed.
        if (day == 0) {
            return itemView.getContext().getResources().getString(
                    R.string.fmt_time_count_down,
                    hour, minute, second);
        } else {
            return itemView.getContext().getResources().getString(
                    R.string.fmt_time_count_down_with_days,
                    day, hour, minute, second);
        }
    }
}
