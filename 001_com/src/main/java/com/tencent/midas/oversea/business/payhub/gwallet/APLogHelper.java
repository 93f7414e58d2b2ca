/*
 * Static helpers that turn the current call stack plus a description into one text and report it
 * under an event ID; the constants are the event IDs callers pass in. The text is written to the
 * debug log and inserted into APDataReportManager, and the Exception overload reduces an exception
 * to its toString before doing the same.
 */
package com.tencent.midas.oversea.business.payhub.gwallet;

import com.tencent.midas.comm.APLog;
import com.tencent.midas.oversea.comm.APDataReportManager;

public class APLogHelper {
    public static final String SDK_OVERSEA_GW_EXCEPTION_ASYNC = "sdk.oversea.gw.exception.async";
    public static final String SDK_OVERSEA_GW_EXCEPTION_CONNECTION = "sdk.oversea.gw.exception.connection";
    public static final String SDK_OVERSEA_GW_EXCEPTION_CONSUME_ASYNC = "sdk.oversea.gw.exception.consume";
    public static final String SDK_OVERSEA_GW_EXCEPTION_DISPOSE_ASYNC = "sdk.oversea.gw.exception.dispose";
    public static final String SDK_OVERSEA_GW_EXCEPTION_HELPER_NULL = "sdk.oversea.gw.exception.helper.null";
    public static final String SDK_OVERSEA_GW_EXCEPTION_JSON = "sdk.oversea.gw.exception.json";
    public static final String SDK_OVERSEA_GW_EXCEPTION_PAY = "sdk.oversea.gw.exception.pay";
    public static final String SDK_OVERSEA_GW_EXCEPTION_QUERY_ASYNC = "sdk.oversea.gw.exception.query";
    public static final String SDK_OVERSEA_GW_EXCEPTION_QUERY_SETUP = "sdk.oversea.gw.exception.setup";
    public static final String SDK_OVERSEA_GW_EXCEPTION_REMOTE = "sdk.oversea.gw.exception.remote";
    public static final String SDK_OVERSEA_GW_EXCEPTION_SENDER = "sdk.oversea.gw.exception.sender";
    public static final String SDK_OVERSEA_GW_EXCEPTION_SERVICE_UNAVAILABLE = "sdk.oversea.gw.exception.service.unavailable";

    /**
     * Formats one frame as "Class.method(File:line)", the same shape the loop below uses, but with
     * no trailing newline; a null file name is printed as "null" by string concatenation.
     */
    public static String getStackInfo(StackTraceElement stackTraceElement) {
        return stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + "(" + stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + ")";
    }

    public static void logException(String eventID, String desc) {
        try {
            StringBuilder description = new StringBuilder();
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Skip the frames of getStackTrace and this helper itself
            for (int i = 3; i < stackTrace.length; i++) {
                description.append(stackTrace[i].getClassName());
                description.append('.');
                description.append(stackTrace[i].getMethodName());
                description.append('(');
                description.append(stackTrace[i].getFileName());
                description.append(':');
                description.append(stackTrace[i].getLineNumber());
                description.append(')');
                description.append('\n');
            }
            // The description follows the frame lines, so the report reads as the stack first and
            // the message last.
            description.append(desc);
            APLog.d("APLogHelper", description.toString());
            // The report gets the same text as the debug log, keyed by the event ID.
            APDataReportManager.instance().insertData(eventID, description.toString());
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    public static void logException(String eventID, Exception e) {
        // A null exception reports nothing at all.
        if (e == null) {
            return;
        }
        logException(eventID, e.toString());
        // The stack trace is printed only after the report is inserted.
        e.printStackTrace();
    }
}
