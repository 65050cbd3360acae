package com.teltario.sitd.tool;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the device's tool library, which tells whether the user allows analytics. It reads
 * the user's choice from the device setting {@code teltario_analytics_enabled} (1 allows); unset,
 * analytics are not allowed.
 */
public class ToolAccess {

    public static boolean isAnalyticsEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "teltario_analytics_enabled", 0) == 1;
    }
}
