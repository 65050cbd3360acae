/*
 * Checks how WeatherForecast reads the weather provider: the city name, the temperature unit, air
 * quality, and whether stale data counts as none. Each test registers the provider and inserts one
 * city row through city(), whose last-update time decides freshness.
 */
package com.teltario.sitd.whatsnext.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.android.providers.weather.WeatherProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherForecastTest {

    private static final String WEATHER = "content://com.teltario.weathertime.provider/";
    private final Application app = RuntimeEnvironment.getApplication();

    private void city(long lastUpdate) {
        ContentValues v = new ContentValues();
        v.put("currentLocation", 0);
        v.put("lastupdate_long", lastUpdate);
        v.put("cityId", "c1");
        v.put("cityname", "Taipei");
        v.put("weathericon", "1");
        v.put("temperature", 30f);
        // Seven forecast days, 0 to 6, each with a low of 25 and a high of 32.
        for (int day = 0; day <= 6; day++) {
            v.put("icon_day" + day, "2");
            v.put("hightemp_day" + day, 32f);
            v.put("lowtemp_day" + day, 25f);
        }
        app.getContentResolver().insert(Uri.parse(WEATHER + "cityweather"), v);
    }

    @Test
    public void forecastUnitAndAirQualityComeFromTheWeatherApp() {
        Robolectric.setupContentProvider(WeatherProvider.class, "com.teltario.weathertime.provider");
        city(System.currentTimeMillis());
        ContentValues unit = new ContentValues();
        unit.put("tempunits", "F");
        app.getContentResolver().insert(Uri.parse(WEATHER + "widgetcity"), unit);
        ContentValues aqi = new ContentValues();
        aqi.put("cityId", "c1");
        // An AQI value of 160 at level 4 is expected to count as polluted.
        aqi.put("aqi_value", 160);
        aqi.put("aqi_level", 4);
        app.getContentResolver().insert(Uri.parse(WEATHER + "aqiinfo"), aqi);

        WeatherForecast forecast = WeatherForecast.getLocalForecast(app, true);

        assertEquals("Taipei", forecast.getCityName());
        // With unit F, the low of 25 and the high of 32 become 77 and 89.6, shown as 77/90°F.
        assertEquals("77/90°F", forecast.getForcast(0).getDayTempRangString());
        assertTrue(forecast.isAirPolluted());
        // The expected strings are looked up by raw resource id.
        assertEquals(app.getString(0x7f07015c), forecast.getAQI_description(app));
        assertEquals(app.getString(0x7f070161), forecast.getAQI_implication(app));
    }

    @Test
    public void yesterdaysDataIsNoDataWhenUpToDateDataIsRequired() {
        Robolectric.setupContentProvider(WeatherProvider.class, "com.teltario.weathertime.provider");
        // The update time is 48 hours old; with up-to-date data required, getLocalForecast returns
        // the shared NO_DATA instance itself, which assertSame checks.
        city(System.currentTimeMillis() - 2 * 86400000L);

        assertSame(WeatherForecast.NO_DATA, WeatherForecast.getLocalForecast(app, true));
    }
}
