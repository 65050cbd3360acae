/*
 * Reads the show-weather setting, loads the forecast, and adds cards in order: AQI, then change,
 * then normal as a fallback. AQI and change cards can both appear. A normal card appears only when
 * neither does and the setting is not the only-abnormal value.
 */
package com.teltario.sitd.whatsnext.card.weather;

import android.content.Context;
import android.preference.PreferenceManager;

import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardFetcher;
import com.teltario.sitd.whatsnext.card.CardType;
import com.teltario.sitd.whatsnext.card.DeckRefresher;
import com.teltario.sitd.whatsnext.card.DeckRefreshers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The weather's cards from today's forecast of the weather app, as the show-weather setting
 * allows: polluted air (AQI level 3 or worse), a change of weather tomorrow (today's and
 * tomorrow's kinds of weather differ), and otherwise, when the setting shows it always, the normal
 * weather.
 */
public class WeatherCardFetcher implements CardFetcher {

    public final DeckRefresher weatherSettingRefresher = DeckRefreshers.forFetcher(this);

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onDestroy(Context context) {
    }

    @Override
    public List<Card> fetchCards(Context context) {
        List<Card> cards = new ArrayList<Card>();
        String setting = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.settings_show_weather), context.getString(R.string.setting_show_weather_default));
        // With the never setting, the method returns before the forecast is loaded.
        if (setting.equals(context.getString(R.string.show_weather_never))) {
            return cards;
        }
        WeatherForecast forecast = WeatherForecast.load(context, true);
        if (forecast == WeatherForecast.EMPTY) {
            return cards;
        }
        // Level 3 is the lowest level that yields an AQI card; a forecast without AQI data yields
        // none.
        if (forecast.hasAqi() && forecast.getAqiLevel() >= 3) {
            cards.add(new WeatherCard(forecast, CardType.WEATHER_AQI, context));
        }
        WeatherForecast.WeatherStatus today = status(forecast.getDay(0));
        WeatherForecast.WeatherStatus tomorrow = status(forecast.getDay(1));
        // The two statuses must differ and their pair must be listed in pairedStatuses; a change
        // between two statuses not paired there gives no card.
        if (today != tomorrow && WeatherForecast.pairedStatuses.contains(EnumSet.of(today, tomorrow))) {
            cards.add(new WeatherCard(forecast, CardType.WEATHER_CHANGE, context));
        }
        // Any setting value other than never and only-abnormal gets the normal card when no other
        // card was added.
        if (cards.isEmpty() && !setting.equals(context.getString(R.string.show_weather_only_abnormal))) {
            cards.add(new WeatherCard(forecast, CardType.WEATHER_NORMAL, context));
        }
        return cards;
    }

    private static WeatherForecast.WeatherStatus status(DayForecast day) {
        // The day's icon number is used as the ordinal of WeatherStatus, so icon 0 maps to the
        // first constant; the two numberings must line up.
        return WeatherForecast.WeatherStatus.values()[day.icon];
    }
}
