package com.teltario.sitd.juice.location.util;

import android.util.Log;

/**
 * All output goes under one tag. The Object overloads prefix the caller's simple class name, so
 * obj must not be null.
 */
public class Logger {
  private static final String TAG = "Juice Location Service";

  public static void d(Object obj, String message) {
    Log.d(TAG, obj.getClass().getSimpleName() + " " + message);
  }

  public static void d(String message) {
    Log.d(TAG, message);
  }

  public static void w(String message) {
    Log.w(TAG, message);
  }

  public static void e(Object obj, String message) {
    Log.e(TAG, obj.getClass().getSimpleName() + " " + message);
  }

  public static void e(String message) {
    Log.e(TAG, message);
  }
}
