/*
 * Ties each update kind to a DeckRefresher chosen when the enum is initialized, and refresh only
 * delegates to it. Some refreshers come from DeckRefreshers. Others are fields of the CALENDAR and
 * WEATHER sources' fetchers, cast to their concrete fetcher classes, so a fetcher of another class
 * would make enum initialization throw ClassCastException. CardUpdater sends constant names as
 * strings and resolves them with valueOf, so renaming a constant breaks intents and alarms that
 * are already pending.
 */
package com.teltario.sitd.whatsnext.card;

import android.content.Context;
import android.os.Bundle;

import com.teltario.sitd.whatsnext.card.calendar.CalendarCardFetcher;
import com.teltario.sitd.whatsnext.card.weather.WeatherCardFetcher;

public enum UpdateType {

    FULL_FETCH(DeckRefreshers.FULL_FETCH),

    CALENDAR(DeckRefreshers.forSource(CardSource.CALENDAR)),

    WEATHER(DeckRefreshers.forSource(CardSource.WEATHER)),
    /**
     * Calling a static helper from a constant initializer works here because the helper reads only
     * CardSource and no static field of this enum.
     */
    WEATHER_SETTING(getWeatherFetcher().weatherSettingRefresher),

    TIME_PASSED(DeckRefreshers.TIME_PASSED),
    TIME_SET(DeckRefreshers.TIME_SET),

    VIP(getCalendarFetcher().vipRefresher),
    VIP_SETTING(getCalendarFetcher().vipSettingRefresher),

    ZONE(DeckRefreshers.ZONE),
    ZONE_SETTING(getCalendarFetcher().zoneSettingRefresher),

    ALARM(getCalendarFetcher().alarmRefresher),
    LATE(getCalendarFetcher().lateRefresher),
    TO_DEPART_FOR(getCalendarFetcher().toDepartForRefresher),

    ;

    /**
     * additional may be null when the request carried no bundle. The returned deck replaces the
     * current one in CardUpdater.
     */
    public CardData refresh(CardData current, Bundle additional, Context context) {
        return deckRefresher.refresh(current, additional, context);
    }

    static CalendarCardFetcher getCalendarFetcher() {
        return (CalendarCardFetcher) CardSource.CALENDAR.fetcher;
    }

    private static WeatherCardFetcher getWeatherFetcher() {
        return (WeatherCardFetcher) CardSource.WEATHER.fetcher;
    }

    private final DeckRefresher deckRefresher;

    private UpdateType(DeckRefresher refresher) {
        this.deckRefresher = refresher;
    }
}
