/*
 * Wraps android.util.Log under the single tag "WhatsNext", prefixing messages with the simple
 * class name of the passed object or Class. Output from d and its aliases is dropped unless
 * setDebugEnabled(true) has been called, and verbose output is always dropped. Info, warning and
 * error output always reaches the log. Most long-named methods forward to the short ones, while
 * logFailure and logException call Log directly with the throwable.
 */
package com.teltario.sitd.whatsnext;

import android.util.Log;

public class Logger {

    private static final String TAG = "WhatsNext";

    private static boolean DEBUG_ON = false;

    /**
     * A Class argument gives its own simple name rather than "Class", so static callers can pass
     * SomeClass.class; null gives a fixed placeholder.
     */
    private static String getObjectSimpleName(Object object) {
        if (object == null) return "Unknown class";
        if (object instanceof Class) {
            return ((Class) object).getSimpleName();
        }
        return object.getClass().getSimpleName();
    }

    /**
     * Discards the message, so anything sent through v or verbose is never logged.
     */
    public static void v(Object object, String log) {
    }

    public static void d(Object object, String log) {
        if (DEBUG_ON) {
            Log.d(TAG, getObjectSimpleName(object) + " " + log);
        }
    }

    public static void d(String log) {
        if (DEBUG_ON) {
            Log.d(TAG, log);
        }
    }

    public static void i(Object object, String log) {
        Log.i(TAG, getObjectSimpleName(object) + " " + log);
    }

    public static void i(String log) {
        Log.i(TAG, log);
    }

    public static void w(Object object, String log) {
        Log.w(TAG, getObjectSimpleName(object) + " " + log);
    }

    public static void w(String log) {
        Log.w(TAG, log);
    }

    public static void e(Object object, String log) {
        Log.e(TAG, getObjectSimpleName(object) + " " + log);
    }

    public static void e(String log) {
        Log.e(TAG, log);
    }

    public static void verbose(Object object, String log) {
        v(object, log);
    }

    public static void debug(Object object, String log) {
        d(object, log);
    }

    public static void debug(String log) {
        d(log);
    }

    public static void info(Object object, String log) {
        i(object, log);
    }

    public static void warn(Object object, String log) {
        w(object, log);
    }

    public static void error(Object object, String log) {
        e(object, log);
    }

    public static void error(String log) {
        e(log);
    }

    public static void error(Object object, String log, Throwable throwable) {
        Log.e(TAG, getObjectSimpleName(object) + " " + log, throwable);
    }

    /**
     * log and checkpoint are debug output, gated like d(); status always logs.
     */
    public static void log(String log) {
        d(log);
    }

    public static void checkpoint(String log) {
        d(log);
    }

    public static void status(String log) {
        i(log);
    }

    public static void logWarning(String log) {
        w(log);
    }

    /**
     * Logs at warning level, not error, along with the stack trace.
     */
    public static void logFailure(String log, Throwable throwable) {
        Log.w(TAG, log, throwable);
    }

    public static void logException(Throwable throwable) {
        // String.valueOf turns a missing message into the text "null" instead of passing null on.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logException(Throwable throwable, String log) {
        Log.e(TAG, log, throwable);
    }

    public static void reportException(Throwable throwable) {
        logException(throwable);
    }

    /**
     * Package-private switch for debug output, which starts off.
     */
    static void setDebugEnabled(boolean enabled) {
        DEBUG_ON = enabled;
    }
}
