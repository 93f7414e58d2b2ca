/*
 * Gives the screen width and status bar height in pixels through the application instance, and
 * converts dp to pixels with rounding.
 */
package com.tencent.wecomic.util2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tencent.wecomic.WeComicsApp;

import java.lang.reflect.Field;

public class ScreenUtils {
    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) WeComicsApp.getInstance().getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // The value comes from the default display's current metrics, so it follows the current
        // orientation.
        return dm.widthPixels;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight() {
        int statusBarHeight = 0;

        // Reads the field value from the platform's internal dimen class by reflection. On any
        // failure the trace is printed and 0 is returned.
        try {
            // 获取status_bar_height资源的ID
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = WeComicsApp.getInstance().getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, plus
     * 0.5 is 28.
     */
    public static int dpToPx(float dp) {
        // 此方法为标准转换方法,自动计算出每个dpi下的px值
        return (int) (dp * WeComicsApp.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }
}
