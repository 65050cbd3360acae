package com.teltario.sitd.juice.location.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class MobileInfoExtracter {

  /**
   * Whether the Google Play services package is installed.
   */
  public static boolean isGooglePlayInstalled(Context context) {
    try {
      context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
