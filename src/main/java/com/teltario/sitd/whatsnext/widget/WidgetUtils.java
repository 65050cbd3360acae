package com.teltario.sitd.whatsnext.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/**
 * Which of the app's widget ids an update skips: widgets hosted on the keyguard, and ids the
 * launcher still reports but no longer shows (no provider behind them).
 */
public class WidgetUtils {

    /** The host category of a widget on the keyguard. */
    private static final int KEYGUARD_CATEGORY = 2;

    public static boolean isFilteringEnabled(Context context) {
        return true;
    }

    public static boolean isKeyguardWidget(int appWidgetId, AppWidgetManager appWidgetManager) {
        return appWidgetManager.getAppWidgetOptions(appWidgetId)
                .getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == KEYGUARD_CATEGORY;
    }

    public static boolean isGhostDetectionEnabled(Context context) {
        return true;
    }

    public static boolean isGhostWidget(int appWidgetId, AppWidgetManager appWidgetManager) {
        return appWidgetManager.getAppWidgetInfo(appWidgetId) == null;
    }
}
