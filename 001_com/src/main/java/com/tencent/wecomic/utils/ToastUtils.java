/*
 * Wraps Toast.makeText so a string resource shows as a short toast in one call.
 */
package com.tencent.wecomic.utils;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Short toasts of string resources.
 */
public class ToastUtils {

    public static void show(Context context, @StringRes int textRes) {
        Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
    }
}
