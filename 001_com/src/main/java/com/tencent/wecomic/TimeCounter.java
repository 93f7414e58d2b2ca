package com.tencent.wecomic;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import app.config.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Counts once per second from fromValue up to toValue on the handler thread. Times come from
 * elapsedRealtime, so deep sleep is included and wall clock changes are ignored.
 */
public class TimeCounter {

    public static abstract class TimerListenerAdapter implements TimerListener {
        public void onTimerPaused() {}
        public void onTimerFinished() {}
        public void onTimerStop() {}
    }

    public interface TimerListener {
        /**
         * Called when value is updated.
         * @param nowValue the now value, regarded as the beginning value plus seconds passed.
         * @param leftValue the value left to the end value.
         */
        void onValueUpdated(int nowValue, int leftValue);
        /**
         * Called when the end value is reached.
         */
        void onTimerFinished();
        /**
         * Called when the timer is paused.
         */
        void onTimerPaused();
        /**
         * Called when the timer is stopped.
         */
        void onTimerStop();
    }

    // Pause counting or not.
    private boolean paused;
    // The start value of the counter.
    private int fromValue;
    // The end value of the counter.
    private int toValue;
    // True iff fromValue and toValue have been set.
    private boolean valuesSet;
    // The now value of the counter.
    private int nowValue;
    // True iff start() has been called once.
    private boolean started;
    // True iff the end value is reached.
    private boolean finished;
    // The system timestamp before counting.
    private long startTime;
    // Stop or not the counter
    private boolean stopRequested;

    private TimerListener listener;
    private ArrayList<TimerListener> listeners = new ArrayList<>();
    private Handler handler;

    public TimeCounter() {
        // The handler holds the counter weakly, so a counter with no other references stops
        // ticking without leaking.
        handler = new WeakTimerHandler(this);
    }

    @Deprecated
    public void setListener(final TimerListener listener) {
        this.listener = listener;
    }

    public void pause() {
        // Takes effect at the next tick, which then calls onTimerPaused instead of scheduling
        // another tick.
        paused = true;
    }

    public void resume() {
        if (paused) {
            paused = false;

            if (!finished) {
                // Rebuilds the next target from real elapsed time. Example: fromValue 10, 3500 ms
                // elapsed gives target 14, delay 4*1000-3500 = 500 ms.
                final long elapsed = SystemClock.elapsedRealtime() - startTime;
                int timeSecond = (int) (elapsed / 1000L);
                timeSecond += fromValue + 1;
                handler.removeMessages(0);
                Message msg = Message.obtain();
                msg.arg1 = timeSecond;
                handler.sendMessageDelayed(msg, (timeSecond - fromValue) * 1000L - elapsed);
            } else {
                Log.w("TimeCounter", "Try to resume a finished time counter.");
            }
        } else {
            Log.w("TimeCounter", "Try to resume a non-paused time counter.");
        }
    }

    public void start2() {
        if (valuesSet) {
            if (!started) {
                started = true;
                startTime = SystemClock.elapsedRealtime();

                final Message msg = Message.obtain();
                msg.arg1 = fromValue;
                // Sends msg, so the first tick has target fromValue.
                handler.sendMessage(msg);
            } else {
                throw new IllegalStateException("start() must only be called once.");
            }
        } else {
            throw new IllegalStateException("setValues() not called.");
        }
    }

    public void stop() {
        // Checked only at the next tick, after that tick's value has been notified.
        stopRequested = true;
    }

    @Override
    public String toString() {
        return "TimeCounter{" +
                "mFromValue=" + fromValue +
                ", mToValue=" + toValue +
                ", mNowValue=" + nowValue +
                ", mStartCalled=" + started +
                '}';
    }

    /**
     * Add another {@link TimeCounter.TimerListener} besides {@link #listener}.
     */
    public void addListener(final TimerListener counterListener) {
        if (counterListener != null) {
            listeners.add(counterListener);
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * @return Have the counter timer reached the {@link #toValue} or not.
     */
    public boolean isFinished() {
        return finished;
    }

    private void notifyValueUpdated(final int nowValue, final int leftValue) {
        // The deprecated single listener is always notified before the added ones.
        if (listener != null) {
            listener.onValueUpdated(nowValue, leftValue);
        }
        for (TimerListener l : listeners) {
            l.onValueUpdated(nowValue, leftValue);
        }
    }

    private void notifyFinished() {
        if (listener != null) {
            listener.onTimerFinished();
        }
        for (TimerListener l : listeners) {
            l.onTimerFinished();
        }
    }

    private void notifyPaused() {
        if (listener != null) {
            listener.onTimerPaused();
        }
        for (TimerListener l : listeners) {
            l.onTimerPaused();
        }
    }

    private void notifyStop() {
        if (listener != null) {
            listener.onTimerStop();
        }
        for (TimerListener l : listeners) {
            l.onTimerStop();
        }
    }

    public void setValues2(final int from, final int to) {
        // from must be strictly less than to; equal values throw.
        if (from < to) {
            fromValue = from;
            nowValue = from;
            toValue = to;
            valuesSet = true;
        } else {
            throw new IllegalArgumentException("fromValue >= toValue");
        }
    }

    /**
     * Returns the value left from now to {@link #toValue}, or 0 when it has been passed.
     */
    public int getRemainingValue() {
        if (toValue >= nowValue) {
            return toValue - nowValue;
        }
        return 0;
    }

    private void calcInternally2(final WeakTimerHandler handler, final int nowValue) {
        Logger.i("TimeCounter", "calcInternally(), targetValue = " + nowValue);
        final long elapsed = SystemClock.elapsedRealtime() - startTime;
        // Once real time covers the whole range, it finishes at toValue even if ticks were
        // skipped, and the finish events fire only once.
        if (elapsed >= (toValue - fromValue) * 1000L) {
            this.nowValue = toValue;
            if (!finished) {
                finished = true;
                notifyValueUpdated(toValue, 0);
                notifyFinished();
            }
        } else {
            this.nowValue = nowValue;
            if (nowValue >= toValue) {
                if (!finished) {
                    finished = true;
                    notifyValueUpdated(nowValue, 0);
                    notifyFinished();
                }
            } else {
                notifyValueUpdated(nowValue, toValue - nowValue);
                if (paused) {
                    notifyPaused();
                } else if (stopRequested) {
                    notifyStop();
                } else {
                    final Message msg = Message.obtain();
                    msg.arg1 = this.nowValue + 1;
                    // Next tick is aimed at the absolute second mark, so handler delays do not add
                    // up. Example: nowValue 3, elapsed 3120 ms gives delay 4000-3120 = 880 ms.
                    handler.sendMessageDelayed(msg, (this.nowValue + 1 - fromValue) * 1000L - elapsed);
                }
            }
        }
    }

    private static class WeakTimerHandler extends Handler {

        private WeakReference<TimeCounter> mOwner;

        WeakTimerHandler(final TimeCounter timerOwner) {
            mOwner = new WeakReference<>(timerOwner);
        }

        @Override
        public void handleMessage(final Message msg) {
            final TimeCounter owner = mOwner.get();
            // The counter was collected; the message is dropped and no further ticks occur.
            if (owner == null) {
                return;
            }
            final int targetValue = msg.arg1;
            owner.calcInternally2(this, targetValue);
        }
    }
}
