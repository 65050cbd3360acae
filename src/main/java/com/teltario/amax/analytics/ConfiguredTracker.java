package com.teltario.amax.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.teltario.amax.analytics.AnalyticsService.LaunchSource;
import com.teltario.amax.analytics.AnalyticsService.MenuOption;
import com.teltario.amax.analytics.AnalyticsService.ScreenPage;
import com.teltario.amax.analytics.AnalyticsService.SettingAction;
import com.teltario.sitd.whatsnext.card.CardType;

import java.util.Map;

/**
 * The tracker of the tracker configuration (an analytics XML) and key it is made with: it counts
 * each event in preferences, and a report sends the counts as events to that configuration's
 * analytics tracker, labelled with the key, and clears them.
 */
public class ConfiguredTracker implements Tracker {
    private final int configuration;
    private final String key;
    private final SharedPreferences counts;

    public ConfiguredTracker(Context context, int trackerXml, int keyString) {
        this.configuration = trackerXml;
        this.key = context.getString(keyString);
        this.counts = context.getSharedPreferences("amax_analytics", 0);
    }

    private void count(String event) {
        counts.edit().putLong(event, counts.getLong(event, 0) + 1).commit();
    }

    @Override
    public void addNotification(CardType cardType, Context context) {
        count("notification/" + cardType);
    }

    @Override
    public void addActivityLaunch(Context context, LaunchSource source) {
        count("launch/" + source);
    }

    @Override
    public void dumpReport(Context context, boolean forcibly) {
        Map<String, ?> all = counts.getAll();
        if (all.isEmpty() && !forcibly) {
            return;
        }
        com.google.android.gms.analytics.Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(configuration);
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String[] event = entry.getKey().split("/", 2);
            tracker.send(new HitBuilders.EventBuilder().setCategory(event[0]).setAction(event[1])
                    .setLabel(key).setValue((Long) entry.getValue()).build());
        }
        counts.edit().clear().commit();
    }

    @Override
    public void setVipExistence(Context context) {
        count("state/vip");
    }

    @Override
    public void recordAccountType(Context context) {
        count("state/account_type");
    }

    @Override
    public void recordEventLocation(Context context) {
        count("state/event_location");
    }

    @Override
    public void recordLaunchMenuItem(Context context, MenuOption option) {
        count("menu/" + option);
    }

    @Override
    public void adjustWidgetTransparency(Context context, int transparency) {
        count("widget/transparency_" + transparency);
    }

    @Override
    public void markSettingItem(Context context, SettingAction action) {
        count("setting/" + action);
    }

    @Override
    public void analyseCelebrationsContactInfo(Context context) {
        count("state/celebrations");
    }

    @Override
    public void analyseEventData(Context context) {
        count("state/events");
    }

    @Override
    public void recordScreenPage(Context context, ScreenPage page) {
        count("screen/" + page);
    }

    @Override
    public void recordSwipeCount(Context context) {
        count("card/swipe");
    }

    @Override
    public void recordWidgetVisibility(Context context) {
        count("widget/visible");
    }

    @Override
    public void begin(Context context) {
        count("session/begin");
    }

    @Override
    public void end(Context context) {
        count("session/end");
    }
}
