package app.config;

import android.util.Log;

/**
 * The app's static log facade over android.util.Log. Callers use several names for each level:
 * debug/d/log, info/i/logInfo/b, warn/w/c, error/e/logError/a. Nothing is written while enabled is
 * false, and a message is written only when its level is at least the level set by setLevel.
 */
public final class Logger {

    /** Whether anything is written; the flag names that callers test all mirror it. */
    public static boolean enabled = true;
    public static boolean DEBUG = true;
    public static boolean debugEnabled = true;
    public static boolean LOGGABLE = true;
    public static boolean isDebug = true;

    /** The lowest android.util.Log priority that is written, e.g. Log.WARN (5). */
    private static int level = Log.VERBOSE;

    private Logger() {
    }

    /**
     * Keeps enabled and its mirror flags equal. Assigning one public field directly changes only
     * that field, and only enabled gates write.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        DEBUG = on;
        debugEnabled = on;
        LOGGABLE = on;
        isDebug = on;
    }

    /**
     * E.g. setLevel(Log.WARN) drops debug (3) and info (4) but writes warn (5) and error (6).
     */
    public static void setLevel(int priority) {
        level = priority;
    }

    private static void write(int priority, String tag, String msg) {
        if (enabled && priority >= level) {
            // String.valueOf turns a null message into the text "null".
            Log.println(priority, tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void b(String tag, String msg) {
        write(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void c(String tag, String msg) {
        write(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void logError(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }

    public static void a(String tag, String msg) {
        write(Log.ERROR, tag, msg);
    }
}
