package com.teltario.amax.analytics;

import android.content.Context;

import com.teltario.amax.analytics.AnalyticsService.LaunchSource;
import com.teltario.amax.analytics.AnalyticsService.MenuOption;
import com.teltario.amax.analytics.AnalyticsService.ScreenPage;
import com.teltario.amax.analytics.AnalyticsService.SettingAction;
import com.teltario.sitd.whatsnext.card.CardType;
import com.teltario.sitd.whatsnext.service.AnalyticsService.RealAnalytics;

/**
 * The tracker of the tracker configuration (an analytics XML) it is made with: it hands each call
 * on to the app's analytics of that configuration, which computes the device's state and sends
 * the counts with the report. The enums map by position, as both services list them in the same
 * order; a card type maps by name. The key is not used.
 */
public class ConfiguredTracker implements Tracker {
    private final RealAnalytics analytics;

    public ConfiguredTracker(Context context, int trackerXml, int keyString) {
        this.analytics = new RealAnalytics(trackerXml);
    }

    @Override
    public void addNotification(CardType cardType, Context context) {
        analytics.addNotification(com.teltario.sitd.pkgevent.CardType.valueOf(cardType.name()), context);
    }

    @Override
    public void addActivityLaunch(Context context, LaunchSource source) {
        analytics.addActivityLaunch(context,
                com.teltario.sitd.whatsnext.service.AnalyticsService.LaunchSource.values()[source.ordinal()]);
    }

    @Override
    public void dumpReport(Context context, boolean forcibly) {
        analytics.commitIfIntervalPassed(context);
    }

    @Override
    public void setVipExistence(Context context) {
        analytics.setVipExistence(context);
    }

    @Override
    public void recordAccountType(Context context) {
        analytics.recordAccountType(context);
    }

    @Override
    public void recordEventLocation(Context context) {
        analytics.recordEventLocationType(context);
    }

    @Override
    public void recordLaunchMenuItem(Context context, MenuOption option) {
        analytics.recordMenuItemClick(context,
                com.teltario.sitd.whatsnext.service.AnalyticsService.MenuOption.values()[option.ordinal()]);
    }

    @Override
    public void adjustWidgetTransparency(Context context, int transparency) {
        analytics.recordWidgetAdjustInfo(context, transparency);
    }

    @Override
    public void markSettingItem(Context context, SettingAction action) {
        analytics.recordSettingOptionFlag(context,
                com.teltario.sitd.whatsnext.service.AnalyticsService.SettingAction.values()[action.ordinal()]);
    }

    @Override
    public void analyseCelebrationsContactInfo(Context context) {
        analytics.recordCelebrationEventInfo(context);
    }

    @Override
    public void analyseEventData(Context context) {
        analytics.recordEventDataAnalysis(context);
    }

    @Override
    public void recordScreenPage(Context context, ScreenPage page) {
        analytics.recordScreenPage(context,
                com.teltario.sitd.whatsnext.service.AnalyticsService.ScreenPage.values()[page.ordinal()]);
    }

    @Override
    public void recordSwipeCount(Context context) {
        analytics.recordSwipeCount(context);
    }

    @Override
    public void recordWidgetVisibility(Context context) {
        analytics.recordWidgetVisibility(context);
    }

    @Override
    public void begin(Context context) {
    }

    @Override
    public void end(Context context) {
    }
}
