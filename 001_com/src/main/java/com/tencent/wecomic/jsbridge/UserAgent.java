/*
 * Builds a user-agent suffix, beginning with a space, from the client version, the language id of
 * the app's locale tag, and the Android API level.
 */
package com.tencent.wecomic.jsbridge;

import android.os.Build;

import com.tencent.wecomic.LocaleUtil;
import com.tencent.wecomic.WeComicsApp;

public class UserAgent {

    public static String userAgent() {
        return " WECOMICS_Client_Android/1.8.0.3 Language/"
                + LocaleUtil.getLanguageId(WeComicsApp.getInstance().getLocaleTag()) +
                " API/" + Build.VERSION.SDK_INT;
    }

}
