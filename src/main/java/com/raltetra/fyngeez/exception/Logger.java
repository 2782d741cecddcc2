/*
 * Forwards messages to android.util.Log at the matching level under the caller's tag.
 */
package com.raltetra.fyngeez.exception;

import android.util.Log;

/**
 * Static wrappers around android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String format, Object... args) {
        // Formats only when arguments are given, so ("50%", no args) logs "50%" as is.
        Log.i(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, Throwable error, String format, Object... args) {
        // Always formats, so a literal percent sign needs %% even when there are no arguments.
        Log.e(tag, String.format(format, args), error);
    }
}
