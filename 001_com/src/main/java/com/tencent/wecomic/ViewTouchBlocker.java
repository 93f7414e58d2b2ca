/*
 * Gives a view one shared touch listener that consumes every event it receives, replacing any
 * earlier touch listener; null views are ignored.
 */
package com.tencent.wecomic;

import android.view.MotionEvent;
import android.view.View;

public class ViewTouchBlocker {

    private static final View.OnTouchListener TOUCH_BLOCKER = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true marks the event as handled, so the view's own touch handling doesn't
            // run for it.
            return true;
        }
    };

    public static void blockTouch(View view) {
        if (view != null) {
            view.setOnTouchListener(TOUCH_BLOCKER);
        }
    }
}
