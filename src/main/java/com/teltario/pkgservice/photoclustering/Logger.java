/*
 * Static helpers that write to the Android log under one tag, prefixing each message with the
 * simple class name of the passed object.
 */
package com.teltario.pkgservice.photoclustering;

import android.util.Log;

public class Logger {

    /**
     * Every caller shares this tag, so the output can be filtered by it.
     */
    private static final String LOG_TAG = "ImageClustering";


    public static void v(Object object, String log) {
    }

    public static void d(Object object, String log) {
        Log.d(LOG_TAG, object.getClass().getSimpleName() + " " + log);
    }

    public static void i(Object object, String log) {
        Log.i(LOG_TAG, object.getClass().getSimpleName() + " " + log);
    }

    public static void w(Object object, String log) {
        Log.w(LOG_TAG, object.getClass().getSimpleName() + " " + log);
    }

    public static void e(Object object, String log) {
        Log.e(LOG_TAG, object.getClass().getSimpleName() + " " + log);
    }
}
