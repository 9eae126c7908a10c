/*
 * Static helpers over android.util.Log. The long names forward to the short ones, so debug, log
 * and verbose obey the same debuggable check as d and v.
 */
package com.ss.union.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Writes to android.util.Log. d and v go out only when the app is debuggable; a null message is
 * written as "".
 */
public class Logger {

    /**
     * The context is looked up on each call; while ResourceLookup has none, this is false and d
     * and v write nothing.
     */
    public static boolean isDebug() {
        Context context = ResourceLookup.getInstance().getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isEnabled() {
        return isDebug();
    }

    public static void d(String tag, String msg) {
        if (isDebug()) {
            Log.d(tag, text(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (isDebug()) {
            Log.v(tag, text(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    /**
     * The throwable is passed through, so its stack trace follows the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, text(msg), tr);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        v(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    /**
     * android.util.Log rejects a null message, so null is turned into "" before every call.
     */
    private static String text(String msg) {
        return msg == null ? "" : msg;
    }
}
