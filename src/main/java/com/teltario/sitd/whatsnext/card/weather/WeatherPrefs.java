package com.teltario.sitd.whatsnext.card.weather;

import android.content.Context;

import com.teltario.sitd.whatsnext.core.PreferencesManager;

/**
 * When the weather app was last asked for fresh data, kept with the other weather requests.
 */
public class WeatherPrefs {
    private static final String LAST_REQUEST = "lastRequestWeatherUpdateTime";

    public static long getLastUpdatedMillis(Context context) {
        return PreferencesManager.getLongPref(context, LAST_REQUEST, 0L);
    }

    public static void markUpdateRequested(Context context) {
        PreferencesManager.setLogPref(context, LAST_REQUEST, System.currentTimeMillis());
    }
}
