package com.teltario.amax.analytics;

import android.content.Context;

import com.teltario.amax.analytics.AnalyticsService.LaunchSource;
import com.teltario.amax.analytics.AnalyticsService.MenuOption;
import com.teltario.amax.analytics.AnalyticsService.ScreenPage;
import com.teltario.amax.analytics.AnalyticsService.SettingAction;
import com.teltario.sitd.whatsnext.card.CardType;

/**
 * Receives the app's usage events, one method per function of AnalyticsService.
 */
public interface Tracker {

    void addNotification(CardType cardType, Context context);

    void addActivityLaunch(Context context, LaunchSource source);

    void dumpReport(Context context, boolean forcibly);

    void setVipExistence(Context context);

    void recordAccountType(Context context);

    void recordEventLocation(Context context);

    void recordLaunchMenuItem(Context context, MenuOption option);

    void adjustWidgetTransparency(Context context, int transparency);

    void markSettingItem(Context context, SettingAction action);

    void analyseCelebrationsContactInfo(Context context);

    void analyseEventData(Context context);

    void recordScreenPage(Context context, ScreenPage page);

    void recordSwipeCount(Context context);

    void recordWidgetVisibility(Context context);

    void begin(Context context);

    void end(Context context);
}
