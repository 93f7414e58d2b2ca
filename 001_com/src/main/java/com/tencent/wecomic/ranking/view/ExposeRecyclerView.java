/*
 * Reports which item positions are on screen, so that callers can track which items were shown. A
 * report starts when scrolling settles to idle or when a bound lifecycle owner resumes; a reset
 * starts when that owner pauses. Both paths post a Runnable that reads the first and last visible
 * positions from the layout manager. The Runnable hands those positions to the registered
 * callbacks and skips them when either position is NO_POSITION. Lifecycle events arrive only after
 * bindLifecycleOwner has registered this view as an observer.
 */
package com.tencent.wecomic.ranking.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

@Keep
public class ExposeRecyclerView extends RecyclerView implements LifecycleObserver {
    /**
     * Receives (first, last) visible positions when the bound owner pauses; set through
     * onResetOnViewEventState.
     */
    private Function2<? super Integer, ? super Integer, Unit> mOnResetOnViewEventState;

    /**
     * Receives (first, last) on each report, after reportOnViewEventListener; set through
     * onSafeReportOnViewEvent.
     */
    private Function2<? super Integer, ? super Integer, Unit> mOnSafeReportOnViewEvent;

    /**
     * Called first on each report; only one is held, and setReportOnViewEventListener replaces it.
     */
    private OnViewEventListener reportOnViewEventListener;

    public ExposeRecyclerView(Context context) {
        // Mask 6 makes both attrs and defStyle take their defaults, giving (context, null, 0).
        this(context, null, 0, 6, null);
    }

    public ExposeRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 4, null);
    }

    // Fills in the default arguments selected by mask.
    public ExposeRecyclerView(Context context, AttributeSet attrs, int defStyle, int mask, DefaultConstructorMarker marker) {
        // Bit 2 replaces attrs with null and bit 4 replaces defStyle with 0.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyle);
    }

    public ExposeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkNotNullParameter(context, "context");
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
                // Only the idle state reports, so a fling produces one report when it stops rather
                // than one per frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    postOnViewEvent();
                }
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private final void onLifecyclePause() {
        // The reset callback receives the range that was on screen at pause time.
        postResetOnViewEventState();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private final void onLifecycleResume() {
        // Resuming reports the current visible range again, just as a settled scroll does.
        postOnViewEvent();
    }

    public final void bindLifecycleOwner(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        // Until this runs, the ON_PAUSE and ON_RESUME methods above are never invoked.
        owner.getLifecycle().addObserver(this);
    }

    public final void onResetOnViewEventState(Function2<? super Integer, ? super Integer, Unit> m) {
        Intrinsics.checkNotNullParameter(m, "m");
        mOnResetOnViewEventState = m;
    }

    public final void onSafeReportOnViewEvent(Function2<? super Integer, ? super Integer, Unit> m) {
        Intrinsics.checkNotNullParameter(m, "m");
        mOnSafeReportOnViewEvent = m;
    }

    /**
     * Returns at once if no layout manager is set; otherwise the positions are read in a posted
     * Runnable on a later turn of the UI thread, not during this call.
     */
    public final void postOnViewEvent() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public final void run() {
                int firstVisibleItemPosition;
                int lastVisibleItemPosition;

                // The Runnable uses the layout manager captured when the post was made, even if
                // setLayoutManager has changed it since.
                RecyclerView.LayoutManager manager = layoutManager;
                // Any other layout manager throws IllegalStateException here, before the try
                // below, so that catch does not handle it.
                if (!(manager instanceof LinearLayoutManager)) {
                    if (manager instanceof GridLayoutManager) {
                        firstVisibleItemPosition = ((GridLayoutManager) manager).findFirstVisibleItemPosition();
                        lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else {
                        throw new IllegalStateException("layoutManager 必须是LinearLayoutManager或GridLayoutManager");
                    }
                } else {
                    firstVisibleItemPosition = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
                    lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }
                // NO_POSITION (-1) is returned when nothing is laid out, for instance with an
                // empty list, so no callback ever sees a range like (-1, -1).
                if (firstVisibleItemPosition == NO_POSITION || lastVisibleItemPosition == NO_POSITION) {
                    return;
                }
                // The try guards only the callbacks: an exception is printed and dropped. If the
                // interface listener throws, the function callback is skipped for that report.
                try {
                    OnViewEventListener listener = reportOnViewEventListener;
                    if (listener != null) {
                        listener.onViewEvent(firstVisibleItemPosition, lastVisibleItemPosition);
                    }
                    Function2 safeListener = mOnSafeReportOnViewEvent;
                    if (safeListener != null) {
                        Unit result = (Unit) safeListener.invoke(firstVisibleItemPosition, lastVisibleItemPosition);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Same position lookup as postOnViewEvent, but only the reset callback receives the range.
     */
    public final void postResetOnViewEventState() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public final void run() {
                int firstVisibleItemPosition;
                int lastVisibleItemPosition;

                RecyclerView.LayoutManager manager = layoutManager;
                if (!(manager instanceof LinearLayoutManager)) {
                    if (manager instanceof GridLayoutManager) {
                        firstVisibleItemPosition = ((GridLayoutManager) manager).findFirstVisibleItemPosition();
                        lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                    } else {
                        throw new IllegalStateException("layoutManager 必须是LinearLayoutManager或GridLayoutManager");
                    }
                } else {
                    firstVisibleItemPosition = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
                    lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }
                if (firstVisibleItemPosition == NO_POSITION || lastVisibleItemPosition == NO_POSITION) {
                    return;
                }
                try {
                    Function2 resetListener = mOnResetOnViewEventState;
                    if (resetListener != null) {
                        Unit result = (Unit) resetListener.invoke(firstVisibleItemPosition, lastVisibleItemPosition);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    public final void setReportOnViewEventListener(OnViewEventListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        reportOnViewEventListener = listener;
    }

    /**
     * export public
     */
    public interface OnViewEventListener {
        /**
         * Receives the inclusive first and last visible adapter positions; for example, (3, 8)
         * when items 3 through 8 are at least partly on screen.
         */
        void onViewEvent(int firstVisiblePosition, int lastVisiblePosition);
    }
}
