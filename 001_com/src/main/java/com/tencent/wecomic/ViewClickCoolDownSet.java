/*
 * Wraps the click listener a view already has in a proxy that drops clicks arriving too soon after
 * the previous one. The listener is read from and written back into the View's internal
 * ListenerInfo by reflection. So the call must come after setOnClickListener, and a later
 * setOnClickListener replaces the proxy.
 */
package com.tencent.wecomic;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 设置防冷却 防连续 多次点击的工具类,通过传递设置View的点击事件的冷却时间
 */
public class ViewClickCoolDownSet {

    /**
     * 默认时间为500毫秒
     * @param view 需要设置事件点击冷却时间的view
     */
    public static void setClickCoolDown(View view) {
        setClickCoolDown(view, 500);
    }

    /**
     *
     * @param view 需要设置事件点击冷却时间的view
     * @param cdMillis 事件点击防止多次触发的冷却时间 单位是毫秒
     */
    public static void setClickCoolDown(View view, long cdMillis) {
        // Any reflection failure is printed and leaves the original listener in place.
        if (view == null) {
            Log.e("ViewClickCoolDownSet", "Trying to set up on a null view");
        } else {
            try {
                //点击事件在 view.ListenerInfo.mOnClickListener里面
                Method listenerInfoMethod = Class.forName("android.view.View")
                        .getDeclaredMethod("getListenerInfo");
                if (!listenerInfoMethod.isAccessible())
                    listenerInfoMethod.setAccessible(true);
                Object listenerInfo = listenerInfoMethod.invoke(view);


                //获取原始的 OnclickListener 对象
                Field clickListenerField = Class.forName("android.view.View$ListenerInfo")
                        .getDeclaredField("mOnClickListener");
                if (!clickListenerField.isAccessible())
                    clickListenerField.setAccessible(true);
                CoolDownClickListener coolDownClickListener = new CoolDownClickListener(
                        (View.OnClickListener) clickListenerField.get(listenerInfo), cdMillis);
                // If no listener was set, the proxy wraps null and clicks then do nothing.
                clickListenerField.set(listenerInfo, coolDownClickListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置 防连续点击的代理类,用来处理 执行 Onclick onClick方法
     */
    private static class CoolDownClickListener implements View.OnClickListener {

        private View.OnClickListener delegate;
        private long intervalMillis;
        /**
         * -1 marks that no click has happened yet, so the first click always passes.
         */
        private long lastClickTime = -1;

        CoolDownClickListener(View.OnClickListener onClickListener, long intervalTime) {
            this.delegate = onClickListener;
            this.intervalMillis = intervalTime;
        }

        /**
         * With a 500 ms interval, clicks at 1000, 1300, 1700 and 2300 run only the first and the
         * last. Every click, even a dropped one, resets lastClickTime, so steady rapid tapping
         * stays blocked. uptimeMillis is monotonic, so wall-clock changes don't affect the window.
         */
        @Override
        public void onClick(View view) {
            long newClickTime = SystemClock.uptimeMillis();
            if (lastClickTime == -1 || (newClickTime - lastClickTime) >= intervalMillis) {
                if (delegate != null) {
                    delegate.onClick(view);
                }
            }
            lastClickTime = newClickTime;
        }
    }
}
