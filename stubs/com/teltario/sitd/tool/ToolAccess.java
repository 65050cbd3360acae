package com.teltario.sitd.tool;

import android.content.Context;

/**
 * Stand-in for the device's tool library, which tells whether the user allows analytics. The
 * library is not here, so analytics are never allowed.
 */
public class ToolAccess {

    public static boolean isAnalyticsEnabled(Context context) {
        return false;
    }
}
