package com.android.providers.weather;

import com.android.providers.TableProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the weather app's provider (authority com.teltario.weathertime.provider), which is
 * another app: the tables cityweather (current conditions, and days 0 to 6 under suffixed
 * columns), widgetcity and aqiinfo, with the columns the app reads.
 */
public class WeatherProvider extends TableProvider {

    @Override
    public boolean onCreate() {
        super.onCreate();
        List<String> city = new ArrayList<String>(Arrays.asList("currentLocation", "cityId", "cityname",
                "adminArea", "country", "url", "weathericon", "weathertext", "temperature", "realfeel",
                "humidity", "windspeed", "winddirection", "speedunits", "lastupdate_long"));
        for (int day = 0; day <= 6; day++) {
            for (String column : new String[] {"icon_day", "weather_shot_text", "sunrise", "sunset", "hightemp_day",
                    "lowtemp_day", "hightemp_night", "lowtemp_night", "feel_hightemp", "feel_lowtemp"}) {
                city.add(column + day);
            }
        }
        declare("cityweather", city.toArray(new String[0]));
        declare("widgetcity", "tempunits");
        declare("aqiinfo", "cityId", "CITY_WEATHER_RID_LONG", "site_name", "aqi_value", "aqi_level",
                "aqi_description", "so2_value", "no2_value", "co_value", "o3_value", "pm10_value", "pm25_value");
        return true;
    }
}
