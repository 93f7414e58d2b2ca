/*
 * Maps a locale string to a display name and a numeric language ID for three matched locales, with
 * English values as the fallback.
 */
package com.tencent.wecomic;

public final class LocaleUtil {
    public static String getLanguageName(String locale) {
        // Calling equals on the literal lets a null locale fall through to the English default
        // without throwing.
        if ("en_US".equals(locale)) {
            return "English";
        } else if ("zh_TW".equals(locale)) {
            return "繁體中文";
        } else if ("id_ID".equals(locale)) {
            return "Bahasa Indonesia";
        } else {
            return "English";
        }
    }

    public static long getLanguageId(String locale) {
        // Any other locale, including null, gets ID 1, the same as en_US.
        if ("en_US".equals(locale)) {
            return 1;
        } else if ("zh_TW".equals(locale)) {
            return 4;
        } else if ("id_ID".equals(locale)) {
            return 5;
        } else {
            return 1;
        }
    }
}
