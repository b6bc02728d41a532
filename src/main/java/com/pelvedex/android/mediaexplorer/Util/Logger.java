/*
 * Wraps android.util.Log behind static methods that each call write with a fixed priority: d,
 * debug, log and logMessage write at DEBUG, i and info at INFO, w and warn at WARN, and e, error,
 * exceptionMessage, exception and logException at ERROR. write drops any message whose priority is
 * below the static level, turns a null message into empty text and appends the stack trace of a
 * Throwable when one is given. The level is one static value shared by every caller.
 */
package com.pelvedex.android.mediaexplorer.Util;

import android.util.Log;

/**
 * The app's one log writer over android.util.Log. Every screen and helper logs through it; the
 * level set by {@link #setLevel(int)} (an android.util.Log priority) hides the messages below it.
 */
public class Logger {
    /**
     * Starts at VERBOSE, the lowest Log priority, so every message is written until setLevel
     * raises it.
     */
    private static int level = Log.VERBOSE;

    /** Sets the lowest priority that is written. */
    public static void setLevel(int priority) {
        level = priority;
    }

    private static void write(int priority, String tag, String msg, Throwable tr) {
        // Log priorities rise from VERBOSE (2) through DEBUG (3), INFO (4), WARN (5) and ERROR
        // (6); with level set to Log.WARN, a d call returns here while w and e pass.
        if (priority < level) {
            return;
        }
        // A null message becomes empty text, so error(tag, tr), which passes no message, writes
        // only the trace.
        String text = msg == null ? "" : msg;
        if (tr != null) {
            // The trace follows on a new line; with a null message the text therefore begins with
            // that newline.
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag, text);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        write(Log.DEBUG, tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        write(Log.DEBUG, tag, msg, tr);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logMessage(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, Throwable tr) {
        write(Log.ERROR, tag, null, tr);
    }

    public static void exceptionMessage(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void exception(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }
}
