/*
 * Routes info and error messages to Android's Log under a tag that defaults to "WeComics", and
 * drops every message unless the enabled flag is set. The $default variants take the tag from bit
 * 1 of mask.
 */
package com.tencent.wecomic.log;

import android.util.Log;

public final class AppLog {
// Nothing is printed while this stays false.
private static boolean enabled;

/**
 * Bit 1 of mask set means no tag was given: mask 1 logs under "WeComics" and mask 0 logs under
 * tag.
 */
public static void loge$default(String message, String tag, int mask, Object marker) {
loge(message, (mask & 1) != 0 ? "WeComics" : tag);
}

public static void logi$default(String message, String tag, int mask, Object marker) {
logi(message, (mask & 1) != 0 ? "WeComics" : tag);
}

public static final void loge(String message, String tag) {
print(LogLevel.E, tag, message);
}

public static final void logi(String message, String tag) {
print(LogLevel.I, tag, message);
}

/** The names most callers use: logInfo = logi, logError = loge; without a tag it is "WeComics". */
public static void logInfo(String message, String tag) {
logi(message, tag);
}

public static void logInfo(String message) {
logi(message, "WeComics");
}

public static void logError(String message, String tag) {
loge(message, tag);
}

public static void logError(String message) {
loge(message, "WeComics");
}

/**
 * Sends each of the five levels to the Log method of the same letter, but only after the enabled
 * check passes.
 */
private static final void print(LogLevel logLevel, String tag, String message) {
if (!enabled) {
return;
}
switch (logLevel) {
case V:
Log.v(tag, message);
break;
case D:
Log.d(tag, message);
break;
case I:
Log.i(tag, message);
break;
case W:
Log.w(tag, message);
break;
case E:
Log.e(tag, message);
break;
default:
break;
}
}
}
