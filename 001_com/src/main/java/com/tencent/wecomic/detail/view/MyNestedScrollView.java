/*
 * NestedScrollView that can be frozen. While the public scrollLocked flag is true, which it is
 * from construction, every touch event is claimed and dropped. Neither the view nor its children
 * respond to touch until a caller sets the flag to false.
 */
package com.tencent.wecomic.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class MyNestedScrollView extends NestedScrollView {
    public boolean scrollLocked = true;

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (scrollLocked) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
}
