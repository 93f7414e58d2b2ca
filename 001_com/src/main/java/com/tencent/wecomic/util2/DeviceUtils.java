/*
 * Reports device details as display strings: the real screen size as width*height, and a readable
 * device name built from the manufacturer and model with the first letter of each word raised to
 * upper case.
 */
package com.tencent.wecomic.util2;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

public class DeviceUtils {

    public static String getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getRealSize reports the whole display and does not subtract areas taken by system bars.
        wm.getDefaultDisplay().getRealSize(point);
        return point.x + "*" + point.y;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer "abc" with model "abc x1" uses only the model
        // and gives "Abc X1". Model "x1" instead gives "Abc x1", because the model is appended
        // unchanged.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    private static String capitalizeWords(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // Only a letter at the start or after whitespace is raised. Digits and punctuation
            // pass through without clearing the flag, so "2nd gen" becomes "2Nd Gen".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

}
