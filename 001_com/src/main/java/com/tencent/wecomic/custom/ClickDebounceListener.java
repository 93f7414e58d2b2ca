package com.tencent.wecomic.custom;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that runs its action at most once per interval; clicks within the interval of
 * the last run are ignored.
 */
public class ClickDebounceListener implements View.OnClickListener {
    private final long intervalMillis;
    private final Runnable action;
    /**
     * -1 means never run, so the first click always runs.
     */
    private long lastRunTime = -1;

    public ClickDebounceListener(long intervalMillis, Runnable action) {
        this.intervalMillis = intervalMillis;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        // Example with a 500 ms interval: a run at 1000, a click at 1400 is ignored, and a click
        // at 1500 runs.
        long now = SystemClock.uptimeMillis();
        if (lastRunTime >= 0 && now - lastRunTime < intervalMillis) {
            return;
        }
        lastRunTime = now;
        action.run();
    }
}
