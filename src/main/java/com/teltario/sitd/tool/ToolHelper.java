package com.teltario.sitd.tool;

import android.content.Context;
import android.content.pm.PackageManager;

public class ToolHelper {

    private static final String MAIL_APP_PACKAGE = "com.teltario.email";

    /**
     * The mail app that sends the wearable replies, or an empty string when it is not installed.
     */
    public static String getMailAppPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MAIL_APP_PACKAGE, 0);
            return MAIL_APP_PACKAGE;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
