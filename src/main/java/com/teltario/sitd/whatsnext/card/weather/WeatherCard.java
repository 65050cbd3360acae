/*
 * Turns a WeatherForecast into one of three cards, chosen by type. WEATHER_CHANGE reads forecast
 * day 1, WEATHER_AQI shows the air-quality text and icon, and the other types read day 0. The
 * title, detail and icon helpers apply that choice, and the cover-screen view and the notification
 * are both built from them.
 */
package com.teltario.sitd.whatsnext.card.weather;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardId;
import com.teltario.sitd.whatsnext.card.CardNotification;
import com.teltario.sitd.whatsnext.card.CardSource;
import com.teltario.sitd.whatsnext.card.CardType;

import org.joda.time.DateTime;

/**
 * A weather card of today: the city's weather now, tomorrow's weather for a change of weather, or
 * the air quality. It stays until the end of the day.
 */
public class WeatherCard extends Card {
    private final WeatherForecast forecast;

    public WeatherCard(WeatherForecast forecast, CardType type, Context context) {
        // The id is the type name plus today's midnight millis, so a refetch on the same day gives
        // the same id for the same type, and the next day gives a new one.
        super(new CardId(CardSource.WEATHER, type.name() + "-" + DateTime.now().withTimeAtStartOfDay().getMillis()), type, context);
        this.forecast = forecast;
    }

    @Override
    public long getStartTime() {
        // Start time is read at each call, so the card reports the present moment.
        return System.currentTimeMillis();
    }

    @Override
    public String getTitle() {
        return forecast.getCityName();
    }

    @Override
    public String getTitle(Context context) {
        DayForecast day = forecast.getDay(getType() == CardType.WEATHER_CHANGE ? 1 : 0);
        // A change card shows tomorrow's daytime high and the other types the current temperature,
        // rounded half up (21.5 becomes 22, -0.5 becomes 0), with the unit appended after the
        // city.
        return forecast.getCityName() + " " + Math.round(getType() == CardType.WEATHER_CHANGE ? day.highTempDay : day.temperature)
                + forecast.getTemperatureUnit();
    }

    /** The weather text, or the air quality for the AQI card. */
    private String detail(Context context) {
        return getType() == CardType.WEATHER_AQI
                ? forecast.getAqiLevelText(context) + " " + forecast.getHealthImplications(context)
                : forecast.getDay(getType() == CardType.WEATHER_CHANGE ? 1 : 0).weatherText;
    }

    private int icon() {
        // The day's icon is mapped to a notification-size resource; the AQI card uses the
        // forecast's own AQI notification icon instead.
        return getType() == CardType.WEATHER_AQI ? forecast.getNotificationAqiIcon()
                : WeatherForecast.getIconResource(forecast.getDay(getType() == CardType.WEATHER_CHANGE ? 1 : 0).icon,
                        WeatherForecast.CardHolderType.NOTIFICATION, 1);
    }

    @Override
    public RemoteViews buildRemoteViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.transcover_weather_card_layout);
        views.setTextViewText(R.id.transcover_weather_city, forecast.getCityName());
        views.setTextViewText(R.id.transcover_weather_temperature, getTitle(context));
        views.setImageViewResource(R.id.transcover_weather_detail_icon, icon());
        views.setTextViewText(R.id.transcover_change_body_hint, detail(context));
        return views;
    }

    @Override
    public Notification buildNotification(Context context) {
        // A type with no big layout (-1) reuses its small layout for the big view.
        RemoteViews big = new RemoteViews(context.getPackageName(),
                getType().bigNotificationLayout == -1 ? getType().smallNotificationLayout : getType().bigNotificationLayout);
        RemoteViews small = new RemoteViews(context.getPackageName(), getType().smallNotificationLayout);
        for (RemoteViews views : new RemoteViews[] {big, small}) {
            views.setTextViewText(R.id.text_title, getTitle(context));
            views.setTextViewText(R.id.anniversary_hint, detail(context));
            views.setImageViewResource(R.id.image_weather, icon());
        }
        return new CardNotification(big, small).build(context, getTitle(context));
    }

    @Override
    public Reminder getReminder() {
        // The reminder is next midnight, the same day boundary the id uses.
        return new Reminder(DateTime.now().withTimeAtStartOfDay().plusDays(1).getMillis());
    }
}
