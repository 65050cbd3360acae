/*
 * Loads the current city's weather from an external weather content provider, chooses icon table
 * values for each display surface, and builds reminder text and day-to-day change checks.
 * getLocalForecast drives the flow: it queries the city weather and unit cursors, and has
 * parseCursor turn the first city row into seven Weather entries. It then applies the temperature
 * unit to every entry. After that it either asks for an update broadcast when parsing yields
 * NO_DATA, or adds air quality values. Each Weather maps its icon code to a WeatherStatus by
 * ordinal, which feeds both isDifferentFrom and the reminder text lookup. The shared NO_DATA
 * instance is the failure result everywhere and is recognised by identity.
 */
package com.teltario.sitd.whatsnext.weather;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.core.PreferencesManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;

/**
 * Within this class, instances are created for NO_DATA and in parseCursor; fields keep their
 * placeholder defaults unless a provider row fills them.
 */
public class WeatherForecast {

    /**
     * Display surfaces. The ordinal selects the outer block of the icon table, so constants must
     * stay in the same order as the table blocks. iconSizeType gives how many size rows that block
     * holds.
     */
    public enum CardHolderType {
        APP(1),
        WIDGET(1),
        /**
         * Notification has two icon size types.
         */
        NOTIFICATION(2),
        TRANSCOVER(1),
        WEAR_NOTIFICATION(1),
        ;
        /**
         * Number of size rows for this surface; getIconDrawable maps any iconType outside 0 to
         * iconSizeType - 1 to row 0.
         */
        int iconSizeType = 1;

        CardHolderType(int iconType) {
            iconSizeType = iconType;
        }
    }


    // indexed by CardHolderType ordinal, icon size type, weather icon 0-44
    private static int[][][] weatherIconArray = {
            // APP
            {
                    {2130837797, 2130837795, 2130837785, 2130837786, 2130837779,
                            2130837777, 2130837780, 2130837772, 2130837773, 2130837797, 2130837797, 2130837775, 2130837792, 2130837782,
                            2130837788, 2130837796, 2130837784, 2130837789, 2130837790, 2130837774, 2130837781, 2130837787, 2130837794,
                            2130837783, 2130837778, 2130837793, 2130837776, 2130837797, 2130837797, 2130837791, 2130837795, 2130837778,
                            2130837798, 2130837795, 2130837785, 2130837780, 2130837779, 2130837777, 2130837780, 2130837782, 2130837782,
                            2130837784, 2130837784, 2130837781, 2130837783}
            },
            // WIDGET
            {
                    {2130837883, 2130837881, 2130837871, 2130837872, 2130837865, 2130837863, 2130837866, 2130837858,
                            2130837859, 2130837883, 2130837883, 2130837861, 2130837878, 2130837868, 2130837874, 2130837882, 2130837870,
                            2130837875, 2130837876, 2130837860, 2130837867, 2130837873, 2130837880, 2130837869, 2130837864, 2130837879,
                            2130837862, 2130837883, 2130837883, 2130837877, 2130837881, 2130837864, 2130837884, 2130837881, 2130837871,
                            2130837866, 2130837865, 2130837863, 2130837866, 2130837868, 2130837868, 2130837870, 2130837870, 2130837867,
                            2130837869}
            },
            // NOTIFICATION, two size types
            {
                    {2130837700, 2130837698, 2130837688, 2130837689, 2130837682, 2130837680, 2130837683, 2130837675,
                            2130837676, 2130837700, 2130837700, 2130837678, 2130837695, 2130837685, 2130837691, 2130837699, 2130837687,
                            2130837692, 2130837693, 2130837677, 2130837684, 2130837690, 2130837697, 2130837686, 2130837681, 2130837696,
                            2130837679, 2130837700, 2130837700, 2130837694, 2130837698, 2130837681, 2130837701, 2130837698, 2130837688,
                            2130837683, 2130837682, 2130837680, 2130837683, 2130837685, 2130837685, 2130837687, 2130837687, 2130837684,
                            2130837686},
                    {2130837727, 2130837725, 2130837715, 2130837716, 2130837709, 2130837707, 2130837710, 2130837702, 2130837703,
                            2130837727, 2130837727, 2130837705, 2130837722, 2130837712, 2130837718, 2130837726, 2130837714, 2130837719,
                            2130837720, 2130837704, 2130837711, 2130837717, 2130837724, 2130837713, 2130837708, 2130837723, 2130837706,
                            2130837727, 2130837727, 2130837721, 2130837725, 2130837708, 2130837728, 2130837725, 2130837715, 2130837710,
                            2130837709, 2130837707, 2130837710, 2130837712, 2130837712, 2130837714, 2130837714, 2130837711, 2130837713}
            },
            // TRANSCOVER
            {
                    {2130837758, 2130837756, 2130837746, 2130837747, 2130837740, 2130837738, 2130837741, 2130837733,
                            2130837734, 2130837758, 2130837758, 2130837736, 2130837753, 2130837743, 2130837749, 2130837757, 2130837745,
                            2130837750, 2130837751, 2130837735, 2130837742, 2130837748, 2130837755, 2130837744, 2130837739, 2130837754,
                            2130837737, 2130837758, 2130837758, 2130837752, 2130837756, 2130837739, 2130837759, 2130837756, 2130837746,
                            2130837741, 2130837740, 2130837738, 2130837741, 2130837743, 2130837743, 2130837745, 2130837745, 2130837742,
                            2130837744}
            },
            // WEAR_NOTIFICATION
            {
                    {2130837614, 2130837617, 2130837617, 2130837617, 2130837610, 2130837613, 2130837611, 2130837611,
                            2130837611, 2130837614, 2130837614, 2130837612, 2130837615, 2130837615, 2130837615, 2130837618, 2130837618,
                            2130837618, 2130837615, 2130837616, 2130837616, 2130837616, 2130837616, 2130837616, 2130837616, 2130837616,
                            2130837616, 2130837614, 2130837614, 2130837616, 2130837617, 2130837616, 2130837619, 2130837617, 2130837617,
                            2130837611, 2130837610, 2130837613, 2130837611, 2130837615, 2130837615, 2130837615, 2130837615, 2130837616,
                            2130837616}
            }
    };

    /**
     * Shared result for every failure path, tested with == by getLocalForecast. Its forecast list
     * is empty, so getForcast on it always returns Weather.OUT_OF_RANGE.
     */
    public static final WeatherForecast NO_DATA = new WeatherForecast();
    /**
     * Icon codes with no weather condition; isWeatherStausCover rejects them, so no reminder text
     * is produced for them.
     */
    private static EnumSet<WeatherStatus> UNDEFINED_WEATHER_STATUS = EnumSet.of(WeatherStatus.UNDEFINED_0, WeatherStatus.UNDEFINED_9,
            WeatherStatus.UNDEFINED_10, WeatherStatus.UNDEFINED_27, WeatherStatus.UNDEFIEND_28);

    /**
     * Each entry is a two-element EnumSet, and EnumSet ignores insertion order, so isDifferentFrom
     * can look up a pair whichever day comes first. Every unordered pair among SUNNY, CLOUDY,
     * RAIN, SHOWERS, T_STORMS, SNOW, FLURRIES, SLEET and ICE is listed, 36 in all. A same-status
     * pair collapses to one element and never matches.
     */
    protected static HashSet<EnumSet<WeatherStatus>> WATCHED_WEATHER_CHANGES = new HashSet<EnumSet<WeatherStatus>>();
    static {
        // status pairs treated as a notable change
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.CLOUDY));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.RAIN));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.SHOWERS));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.T_STORMS));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.SNOW));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.FLURRIES));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.SLEET));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.ICE));

        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.RAIN));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.SHOWERS));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.T_STORMS));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.FLURRIES));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.SNOW));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.SLEET));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.ICE));

        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.SHOWERS));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.T_STORMS));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.SNOW));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.FLURRIES));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.SLEET));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.ICE));

        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SHOWERS, WeatherStatus.T_STORMS));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SHOWERS, WeatherStatus.SNOW));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SHOWERS, WeatherStatus.FLURRIES));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SHOWERS, WeatherStatus.SLEET));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SHOWERS, WeatherStatus.ICE));

        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.T_STORMS, WeatherStatus.SNOW));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.T_STORMS, WeatherStatus.FLURRIES));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.T_STORMS, WeatherStatus.SLEET));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.T_STORMS, WeatherStatus.ICE));

        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SNOW, WeatherStatus.FLURRIES));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SNOW, WeatherStatus.SLEET));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SNOW, WeatherStatus.ICE));

        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.FLURRIES, WeatherStatus.SLEET));
        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.FLURRIES, WeatherStatus.ICE));

        WATCHED_WEATHER_CHANGES.add(EnumSet.of(WeatherStatus.SLEET, WeatherStatus.ICE));
    }

    /**
     * true means Celsius; it is set from the provider's tempunits column and copied into each
     * Weather by setWeather_unit.
     */
    private boolean weather_unit = true; //Celsius or farenheit
    private String cityName = "unknown", adminArea = "unknown", country = "unknown";
    /**
     * Defaults to construction time; parseCursor overwrites it with the row's lastupdate_long
     * value.
     */
    private Long lastUpdate = System.currentTimeMillis();
    private String cityId = "unknown";
    private String url = "unknown";
    /**
     * Index 0 holds current conditions and 1 to 6 hold later days; parseCursor either fills all
     * seven or returns NO_DATA.
     */
    private List<Weather> fiveDayForecast = new ArrayList<Weather>();

    /**
     * -1 marks that no air quality data was loaded; hasAQIData tests exactly this value.
     */
    private int mAQI_value = -1;
    /**
     * A level from 1 to 6 selects the description and implication strings; the default 0 gives
     * empty text.
     */
    private int mAQI_level;

    /**
     * Returns the forecast for the provider row with currentLocation = 0. It returns NO_DATA if
     * either query throws or returns null, or if parsing rejects the row. With requrieUpToDateData
     * true, a row last updated on an earlier calendar day is rejected too. The unit is applied
     * after parsing so it reaches every Weather entry, and air quality is queried only for a real
     * forecast because it needs cityId.
     */
    public static WeatherForecast getLocalForecast(Context context, boolean requrieUpToDateData) {
        Uri uri = Uri.parse("content://com.teltario.weathertime.provider/cityweather");
        Cursor cur = null;
        Cursor weatherUnit = null;
        try {
            // An IllegalArgumentException from the resolver is treated as the provider being
            // absent.
            cur = context.getContentResolver().query(uri, null, "currentLocation = 0", null, null);
            weatherUnit = context.getContentResolver().query(Uri.parse("content://com.teltario.weathertime.provider/widgetcity") , null, null, null, "_id ASC");
        } catch (IllegalArgumentException e) {
            // weather provider not available
            Logger.e(WeatherForecast.class, "cannot find weather provider");
            return NO_DATA;
        } finally {
            // A query may return null without throwing. Both cursors are needed below, so
            // whichever one did open is closed and the method gives up.
            if(cur == null || weatherUnit == null){
                if(cur != null) cur.close();
                if(weatherUnit != null) weatherUnit.close();
                return NO_DATA;
            }
        }
        // parseCursor reads only the first row and closes cur itself on the paths that reach its
        // row loop.
        WeatherForecast forecast = WeatherForecast.parseCursor(cur, requrieUpToDateData);
        try {
            // Only the first widgetcity row, the one with the lowest _id, supplies the unit.
            if(weatherUnit.moveToNext()){
                int index = weatherUnit.getColumnIndex("tempunits");
                if(index != -1){
                    String unit = weatherUnit.getString(index);
                    // A null unit and "C" both count as Celsius; any other text counts as
                    // Fahrenheit. When parsing failed, this writes to the shared NO_DATA instance.
                    forecast.setWeather_unit(unit == null ? true : "C".equals(unit));
                }
            }
        } finally {
            weatherUnit.close();
        }
        if (forecast == NO_DATA) {
            // Missing or stale data triggers a once-a-day update request instead of a retry here.
            requestUpdateCurrentWeather(context);
        } else {
            // query AQI data for the city
            try {
                // Air quality is keyed by the parsed cityId and only the first matching row is
                // used; a missing provider only logs.
                Cursor aqiCur = context.getContentResolver().query(Uri.parse("content://com.teltario.weathertime.provider/aqiinfo"), null, "cityId=?", new String[] {forecast.cityId}, null);
                if (aqiCur != null) {
                    try {
                        if(aqiCur.moveToNext()){
                            int aqiValue = aqiCur.getInt(aqiCur.getColumnIndex("aqi_value"));
                            int aqiLevel = aqiCur.getInt(aqiCur.getColumnIndex("aqi_level"));
                            // Both setters return this, so value and level are applied in one
                            // chain.
                            forecast.setAQI_value(aqiValue).setAQI_level(aqiLevel);
                        }
                    } finally {
                        aqiCur.close();
                    }
                }
            } catch (IllegalArgumentException e) {
                Logger.d(WeatherForecast.class, "AQI Data not available");
            }
        }

        // Covers the parseCursor paths that return before its row loop and so leave cur open.
        if (cur != null) {
            cur.close();
        }
        if(weatherUnit != null){
            weatherUnit.close();
        }
        return forecast;
    }

    /**
     * Sends at most one update-request broadcast per calendar day in the default time zone,
     * storing the request time before sending. Example: a stored request at 09:00 today truncates
     * to today's midnight, equal to now's, so nothing is sent. One stored yesterday at 23:59
     * truncates to yesterday, so a broadcast goes out and now is stored.
     */
    private static void requestUpdateCurrentWeather(Context context) {
        long lastRequestUpdateTime = PreferencesManager.getLongPref(context, "lastRequestWeatherUpdateTime", 0L);
        // A stored 0 means no request has been recorded yet, which always sends.
        if(lastRequestUpdateTime == 0
        || !(DateTime.now().withMillisOfDay(0).isEqual(new DateTime(lastRequestUpdateTime).withMillisOfDay(0)))){
            PreferencesManager.setLogPref(context, "lastRequestWeatherUpdateTime", DateTime.now().getMillis());
            Intent intentSupportRequest = new Intent("com.teltario.weathertime.support.INTENT_ACTION");
            intentSupportRequest.putExtra("content", 7);
            intentSupportRequest.putExtra("supportaction", "com.teltario.sitd.whatsnext");
            context.sendBroadcast(intentSupportRequest);
        }
    }

    /**
     * relativeDay 0 is current conditions and 1 to 6 are the following days. Anything outside the
     * list size, including every call on NO_DATA, gives the OUT_OF_RANGE entry instead of
     * throwing.
     */
    public Weather getForcast(int relativeDay) {
        if (relativeDay < 0 || relativeDay >= fiveDayForecast.size()) {
            return Weather.OUT_OF_RANGE;
        }
        return fiveDayForecast.get(relativeDay);
    }

    /**
     * Builds a forecast from the first cursor row and returns NO_DATA in several cases:
     * lastupdate_long is 0; requireUpToDateData is set and the row is from an earlier calendar
     * day; cityId or cityName holds the text "null"; or any of the seven day entries fails.
     */
    private static WeatherForecast parseCursor(Cursor cur, boolean requireUpToDateData) {
        if (cur == null) {
            return NO_DATA;
        }
        if (cur.moveToNext()) {
            WeatherForecast forecast = new WeatherForecast();
            forecast.lastUpdate = cur.getLong(cur.getColumnIndex("lastupdate_long"));
            DateTime lastUpdated = new DateTime(forecast.lastUpdate);
            // Example: a row updated yesterday at 22:00 truncates to yesterday's midnight, which
            // differs from today's, so it is rejected only when requireUpToDateData is true.
            if(forecast.lastUpdate == 0L
                || (requireUpToDateData && !lastUpdated.withMillisOfDay(0).isEqual(DateTime.now().withMillisOfDay(0)))){
               return NO_DATA;
            }
            forecast.cityId = cur.getString(cur.getColumnIndex("cityId"));
            forecast.cityName = cur.getString(cur.getColumnIndex("cityname"));
            forecast.adminArea = cur.getString(cur.getColumnIndex("adminArea"));
            forecast.country = cur.getString(cur.getColumnIndex("country"));
            forecast.url = cur.getString(cur.getColumnIndex("url"));
            // Compares against the literal text "null", not a Java null.
            if(forecast.cityId.equals("null")
                || forecast.cityName.equals("null")){
                return NO_DATA;
            }

            try {
                // Seven passes, i from 0 to 6; column names for each pass carry i as a suffix,
                // e.g. icon_day3 for i = 3.
                for (int i = 0; i <= 6; ++i) {
                    try {
                        Weather weather = new Weather();
                        // Entry 0 reads current-condition columns: wind, text, temperature, real
                        // feel, humidity and weathericon. Later entries read only a day icon and
                        // short text before the shared columns below.
                        if (i == 0) {
                            weather.windSpeedUnits = cur.getString(cur.getColumnIndex("speedunits"));
                            weather.windSpeed = cur.getInt(cur.getColumnIndex("windspeed"));
                            weather.windDirection = cur.getString(cur.getColumnIndex("winddirection"));
                            weather.weatherText = cur.getString(cur.getColumnIndex("weathertext"));
                            weather.temperature = cur.getFloat(cur.getColumnIndex("temperature"));
                            weather.realFeel = cur.getFloat(cur.getColumnIndex("realfeel"));
                            weather.humidity = cur.getString(cur.getColumnIndex("humidity"));
                            weather.icon = Integer.valueOf(cur.getString(cur.getColumnIndex("weathericon")));
                        } else {
                            // Integer.valueOf throws NumberFormatException on a non-numeric or
                            // null icon string, and the catch below turns that into NO_DATA.
                            weather.icon = Integer.valueOf(cur.getString(cur.getColumnIndex("icon_day" + i)));
                            weather.weatherText = cur.getString(cur.getColumnIndex("weather_shot_text" + i));
                        }
                        // Rejecting any code outside 0 to 44 guarantees that every stored icon can
                        // index WeatherStatus.
                        if(!isWeatherIconValid(weather.icon)){
                            return NO_DATA;
                        }
                        // Sunrise, sunset, the four temperature bounds and the two feel
                        // temperatures use suffix i for every entry, including 0.
                        weather.sunrise = cur.getString(cur.getColumnIndex("sunrise" + i));
                        weather.sunset = cur.getString(cur.getColumnIndex("sunset" + i));

                        weather.dayHighestTemp = cur.getFloat(cur.getColumnIndex("hightemp_day" + i));
                        weather.dayLowestTemp = cur.getFloat(cur.getColumnIndex("lowtemp_day" + i));
                        weather.nightHighestTemp = cur.getFloat(cur.getColumnIndex("hightemp_night" + i));
                        weather.nightLowestTemp = cur.getFloat(cur.getColumnIndex("lowtemp_night" + i));

                        weather.feelHightTemp = cur.getFloat(cur.getColumnIndex("feel_hightemp" + i));
                        weather.feelLowTemp = cur.getFloat(cur.getColumnIndex("feel_lowtemp" + i));

                        forecast.fiveDayForecast.add(weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return NO_DATA;
                    }
                }
                return forecast;
            } finally {
                // Also runs for the returns inside the loop, so every path that gets past the city
                // checks closes the cursor here.
                cur.close();
            }
        } else {
            return NO_DATA;
        }
    }

    /**
     * One day's values as read from the provider. Temperatures are stored as given and converted
     * to Fahrenheit only on read, when temp_unit is false.
     */
    public static class Weather {
        /**
         * Fields keep Java defaults, so its icon is 0 and its status is UNDEFINED_0.
         */
        public static final Weather OUT_OF_RANGE = new Weather();
        private String weatherText;
        private float temperature;
        private float realFeel;
        private String humidity;
        private int windSpeed;
        private String windDirection;
        private String windSpeedUnits;
        /**
         * Provider icon code, 0 to 44 once parseCursor has accepted it; it doubles as the
         * WeatherStatus ordinal.
         */
        private int icon;

        private String sunrise;
        private String sunset;
        private float dayHighestTemp;
        private float dayLowestTemp;
        private float nightHighestTemp;
        private float nightLowestTemp;

        private float feelHightTemp;
        private float feelLowTemp;

        private String language;
        /**
         * true means Celsius; setWeather_unit on the owning forecast sets it for each entry.
         */
        private boolean temp_unit = true;

        @Override
        public String toString() {
            // Logged by the reminder factory before text selection; temp_unit is not included.
            return "Weather [weatherText=" + weatherText + ", temperature=" + temperature
                    + ", realFeel=" + realFeel + ", humidity=" + humidity + ", windSpeed=" + windSpeed
                    + ", windDirection=" + windDirection + ", windSpeedUnits=" + windSpeedUnits
                    + ", icon=" + icon + ", sunrise=" + sunrise + ", sunset=" + sunset
                    + ", dayHighestTemp=" + dayHighestTemp + ", dayLowestTemp=" + dayLowestTemp
                    + ", nightHighestTemp=" + nightHighestTemp + ", nightLowestTemp="
                    + nightLowestTemp + ", feelHightTemp=" + feelHightTemp + ", feelLowTemp="
                    + feelLowTemp + ", language=" + language + "]";
        }

        public String getWeatherText() {
            return weatherText;
        }

        public int getRealFeel() {
            return normalizeTemp(realFeel);
        }

        public int getIcon() {
            return icon;
        }

        public int getDayHighestTemp() {
            return normalizeTemp(dayHighestTemp);
        }

        public int getDayLowestTemp() {
            return normalizeTemp(dayLowestTemp);
        }

        public int getFeelHightTemp() {
            return normalizeTemp(feelHightTemp);
        }

        public int getFeelLowTemp() {
            return normalizeTemp(feelLowTemp);
        }


        /**
         * Formats low/high with the unit sign, each value converted by normalizeTemp. Example: a
         * low of 12.4 and a high of 19.5 in Celsius give "12/20°C".
         */
        public String getDayTempRangString() {
            return new StringBuilder().append(getDayLowestTemp()).append("/").append(getDayHighestTemp()).append(temp_unit ? "°C" : "°F").toString();
        }

        /**
         * Values at or above Integer.MAX_VALUE pass through unchanged. Otherwise Celsius is
         * rounded, and Fahrenheit is round(temp × 1.8) + 32. Example: 21.6 gives 22 in Celsius,
         * and round(38.88) + 32 = 71 in Fahrenheit.
         */
        private int normalizeTemp(float temp) {
            if (temp >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            } else {
                return (int) ((temp_unit) ? Math.round(temp) : ((Math.round(temp * 1.8) + 32)));
            }
        }
        /**
         * Delegates to WeatherRemindTextFactory, which picks a line from the app's string-array
         * resources.
         */
        public String getWeatherRemindText(Context context){
            return WeatherRemindTextFactory.getRemindTextForWeather(context, this);
        }

        public WeatherStatus getWeatherStatus(){
            // The icon code is used directly as an ordinal; codes outside the enum fall back to
            // UNDEFINED_0.
            return getIcon() >=0 && getIcon() <WeatherStatus.values().length ? WeatherStatus.values()[getIcon()] : WeatherStatus.UNDEFINED_0;

        }

        /**
         * check current {@link Weather} and {@code anotherDayWeather} are different by conditions
         * @param anotherDayWeather
         * @return {@code false} if {@code anotherDayWeather} is null, {@code true} if they are quite different
         */
        public boolean isDifferentFrom(Weather anotherDayWeather){
            if(anotherDayWeather == null){
                return false;
            }
            // Compares raw stored values, so the threshold of 3 is in stored units and unaffected
            // by temp_unit. Example: highs of 20.4 and 23.6 give round(-3.2) = -3, absolute 3, so
            // the days count as different.
            int dayHighTempDiff = Math.abs(Math.round(dayHighestTemp - anotherDayWeather.dayHighestTemp));
            int dayLowTempDiff = Math.abs(Math.round(dayLowestTemp - anotherDayWeather.dayLowestTemp));
            //if temperature difference is too large
            if(dayHighTempDiff >= 3 || dayLowTempDiff >= 3){
                return true;
            }
            // Example: SUNNY against RAIN forms a watched pair and returns true. MOSTLY_SUNNLY
            // against RAIN does not, since the pairs use exact statuses.
            EnumSet<WeatherStatus> statusChange = EnumSet.of(getWeatherStatus(), anotherDayWeather.getWeatherStatus());
            //different only if the status change is a watched one
            return WATCHED_WEATHER_CHANGES.contains(statusChange);
        }



    }

    /**
     * Chooses a reminder line from a string-array resource named by status ordinal. Within the
     * array, the rounded feel-high temperature decides the line for the sunny and cloudy groups;
     * for precipitation, dreary and fog the choice is random.
     */
    private static class WeatherRemindTextFactory {
        /**
         * The resource key is this prefix plus the normalized status ordinal.
         */
        private static String remindResPrefix = "weather_reminder_text_";
        /**
         * Statuses folded into SUNNY before lookup, so all three share SUNNY's resource and
         * branch.
         */
        private static EnumSet<WeatherStatus> SUNNY_GROUP = EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.MOSTLY_SUNNLY, WeatherStatus.PARTLY_SUNNY);
        /**
         * Returned whenever no text applies.
         */
        private static String FALLBACK_REMIND = "";

        private static String getRemindTextForWeather(Context context, Weather weather) {
            Logger.d(WeatherRemindTextFactory.class, weather.toString());
            WeatherStatus normalizedWeatherStatus = getNormalizedWeatherStatus(weather.getWeatherStatus());
            // Stops undefined statuses, and all statuses after RAIN_AND_SNOW, before any resource
            // lookup.
            if (!isWeatherStausCover(normalizedWeatherStatus)) {
                return FALLBACK_REMIND;
            }
            Random random = new Random();
            // Example: MOSTLY_SUNNLY normalizes to SUNNY, ordinal 1, giving the key
            // weather_reminder_text_1.
            String remindKey = remindResPrefix + normalizedWeatherStatus.ordinal();
            // getIdentifier returns 0 when no array of that name exists in the app package.
            int textId = context.getResources().getIdentifier(remindKey, "array", context.getPackageName());
            if (textId == 0) {
                return FALLBACK_REMIND;
            }
            String[] responseArray = context.getResources().getStringArray(textId);
            switch (normalizedWeatherStatus) {
                case SUNNY: {
                    // assert statements run only when assertions are enabled, so otherwise they do
                    // not check the array length before indexing.
                    assert responseArray.length == 5;
                    // Uses the raw feelHightTemp, not the converting getter, so thresholds 29 and
                    // 18 apply to stored values. Example: 17.6 rounds to 18 and takes index 4;
                    // 28.6 rounds to 29 and takes index 3.
                    if (round(weather.feelHightTemp) >= 29) {
                        return responseArray[3];
                    } else if (round(weather.feelHightTemp) >= 18 && round(weather.feelHightTemp) <= 28) {
                        return responseArray[4];
                    } else {
                        // Below 18 it picks index 0 or index 2 with equal chance.
                        return new Random().nextBoolean() ? responseArray[0] : responseArray[2];
                    }
                }
                case INTERMITTENT_CLOUDS_DAY: {
                    assert responseArray.length == 2;
                    // A feel-high of 18 or more picks index 0; lower picks index 1.
                    return round(weather.feelHightTemp) >= 18 ? responseArray[0] : responseArray[1];
                }

                case HAZY_SUNSHINE: {
                    assert responseArray.length == 3;
                    // Warm picks index 1, cool picks index 2.
                    return round(weather.feelHightTemp) >= 18 ? responseArray[1] : responseArray[2];
                }

                case MOSTLY_CLOUDY: {
                    assert responseArray.length == 3;
                    // Warm picks index 2, cool picks index 1.
                    return round(weather.feelHightTemp) >= 18 ? responseArray[2] : responseArray[1];
                }
                case CLOUDY: {
                    assert responseArray.length == 3;
                    // Warm picks index 2, cool picks index 0.
                    return round(weather.feelHightTemp) >= 18 ? responseArray[2] : responseArray[0];
                }
                case T_STORMS:
                case RAIN:
                case MOSTLY_CLOUDY_WITH_T_STORMS_DAY:
                case MOSTLY_CLOUDY_WITH_FLURRIES_DAY:
                case PARTLY_SUNNYY_WITH_SHOWERS:
                case FLURRIES:
                case PARTLY_SUNNY_WITH_FLURRIES:
                case SHOWERS:
                case PARTLY_SUNNY_WITH_T_STORMS:
                case SNOW:
                case MOSTLY_CLOUDY_WITH_SHOWERS_DAY:
                case MOSTLY_CLOUDY_WITH_SNOW_DAY:
                case ICE:
                case SLEET:
                case FREZZING_RAIN:
                case RAIN_AND_SNOW:
                case DREARY:
                case FOG:{
                    // Any line of the array, chosen uniformly.
                    return responseArray[random.nextInt(responseArray.length)];
                }
                // After the cover check and SUNNY normalization, every status reaching the switch
                // has a case above, so this branch is only a guard.
                default:
                    return FALLBACK_REMIND;
            }
        }

        private static WeatherStatus getNormalizedWeatherStatus(WeatherStatus originalStatus){
           // Maps MOSTLY_SUNNLY and PARTLY_SUNNY to SUNNY; all other statuses pass through.
           return SUNNY_GROUP.contains(originalStatus) ? WeatherStatus.SUNNY : originalStatus;
        }
        private static boolean isWeatherStausCover(WeatherStatus status){
            // Accepts ordinals up to RAIN_AND_SNOW (29), minus the undefined ones, which excludes
            // HOT and every later status.
            return !UNDEFINED_WEATHER_STATUS.contains(status) && status.ordinal() <= WeatherStatus.RAIN_AND_SNOW.ordinal() ;
        }
        private static int round(float value){
            // Math.round on a float rounds half up, e.g. 17.5 to 18 and -3.5 to -3.
            return Math.round(value);
        }
    }

    /**
     * Weather status, indexed by weather icon.
     */
    protected static enum WeatherStatus {
        /**
         * The ordinal equals the provider icon code, so the 45 constants must keep this order.
         * getWeatherStatus, the bound in isWeatherStausCover, the reminder resource names and the
         * icon table columns all depend on it.
         */
        UNDEFINED_0,
        SUNNY,
        MOSTLY_SUNNLY,
        PARTLY_SUNNY,
        INTERMITTENT_CLOUDS_DAY,
        HAZY_SUNSHINE,
        MOSTLY_CLOUDY,
        CLOUDY,
        DREARY,
        UNDEFINED_9,
        UNDEFINED_10,
        FOG,
        SHOWERS,
        MOSTLY_CLOUDY_WITH_SHOWERS_DAY,
        PARTLY_SUNNYY_WITH_SHOWERS,
        T_STORMS,
        MOSTLY_CLOUDY_WITH_T_STORMS_DAY,
        PARTLY_SUNNY_WITH_T_STORMS,
        RAIN,
        FLURRIES,
        MOSTLY_CLOUDY_WITH_FLURRIES_DAY,
        PARTLY_SUNNY_WITH_FLURRIES,
        SNOW,
        MOSTLY_CLOUDY_WITH_SNOW_DAY,
        ICE,
        SLEET,
        FREZZING_RAIN,
        UNDEFINED_27,
        UNDEFIEND_28,
        RAIN_AND_SNOW,

        /**
         * HOT (30) and later come after RAIN_AND_SNOW, so they never get reminder text, though
         * they still map to statuses and icons.
         */
        HOT,
        COLD,
        WINDY,
        CLEAR,
        MOSTLY_CLEAR,
        PARTLY_CLOUDY,
        INTERMITTENT_CLOUDS_NIGHT,
        HAZY_MOOMLIGHT,
        MOSTLY_CLOUDY_NIGHT,
        PARTLY_CLOUDY_WITH_SHOWERS,
        MOSTLY_CLOUDY_WITH_SHOWERS_NIGHT,
        PARTLY_CLOUDY_WITH_T_STORMS,
        MOSTLY_CLOUDY_WITH_T_STORMS_NIGHT,
        MOSTLY_CLOUDY_WITH_FLURRIES_NIGHT,
        MOSTLY_CLOUDY_WITH_SNOW_NIGHT

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WeatherForecast [cityName=" + cityName + ", adminArea=" + adminArea + ", country="
                + country + ", lastUpdate=" + lastUpdate + ", cityId=" + cityId + ", url=" + url + "]");
        // Each Weather's text is appended directly after the forecast header, with no separator.
        for (Weather w : fiveDayForecast) {
            sb.append(w.toString());
        }

        return sb.toString();
    }

    ////////////////////////////////// getter & setters /////////////////////////////
    public String getTempUnitString() {
        // Reads the forecast-level unit, which matches every entry's temp_unit once
        // setWeather_unit has run.
        return weather_unit ? "°C" : "°F";
    }

    public boolean isCelciusUnit() {
        return weather_unit;
    }

    /**
     * Also pushes the unit into every entry already in the list, so it must run after parsing to
     * reach them; getLocalForecast calls it in that order.
     */
    private void setWeather_unit(boolean weather_unit) {
        this.weather_unit = weather_unit;
        for (Weather w : fiveDayForecast) {
            w.temp_unit = this.weather_unit;
        }
    }

    public String getCityName() {
        return cityName;
    }

    /**
     * Looks up the table value for an icon code, display surface and size row. A null type falls
     * back to APP, an out-of-range size row falls back to 0, and an icon code at or past the row
     * length gives the fixed value below. Example: NOTIFICATION with iconType 1 reads its second
     * row, while WIDGET with iconType 1 has only one row and reads row 0.
     */
    public static int getIconDrawable(int icon, CardHolderType type, int iconType) {
        if (type == null){
            type = CardHolderType.APP;
        }

        int sizeType = (iconType < 0 || iconType >= type.iconSizeType)? 0 : iconType;

        int typeIndex = type.ordinal();
        if (icon < weatherIconArray[typeIndex][sizeType].length) {
            return weatherIconArray[typeIndex][sizeType][icon];
        }
        // Fallback value, the same as the APP row's entry for code 0.
        return 2130837797;

    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public boolean hasAQIData() {
        return mAQI_value != -1;
    }
    public int getAQI_value() {
        return mAQI_value;
    }

    private  WeatherForecast setAQI_value(int aQI_value) {
        mAQI_value = aQI_value;
        return this;
    }

    public int getAQI_level() {
        return mAQI_level;
    }

    private  WeatherForecast setAQI_level(int aQI_level) {
        mAQI_level = aQI_level;
        return this;
    }

    /**
     * Levels 1 to 6 each select their own string resource through Context.getString; a level of 0
     * or below returns empty text.
     */
    public String getAQI_description(Context context){
        String description = "";
        if(mAQI_level > 0){
            int qualityRes = 0;
            if(mAQI_level == 1){
                qualityRes = 2131165529;
            }else if(mAQI_level == 2){
                qualityRes = 2131165530;
            }else if(mAQI_level == 3){
                qualityRes = 2131165531;
            }else if(mAQI_level == 4){
                qualityRes = 2131165532;
            }else if(mAQI_level == 5){
                qualityRes = 2131165533;
            }else if(mAQI_level == 6){
                qualityRes = 2131165534;
            }
            description = context.getString(qualityRes);
        }
        return description;
    }

    /**
     * Levels 3 and 4 share one implication string, and levels 1, 2, 5 and 6 have their own; a
     * level of 0 or below returns empty text.
     */
    public String getAQI_implication(Context context) {
        String implication = "";
        if(mAQI_level > 0){
            int implicationRes = 0;
            if(mAQI_level == 1){
                implicationRes = 2131165535;
            }else if(mAQI_level == 2){
                implicationRes = 2131165536;
            }else if(mAQI_level == 3 || mAQI_level == 4){
                implicationRes = 2131165537;
            }else if(mAQI_level == 5){
                implicationRes = 2131165538;
            }else if(mAQI_level == 6){
                implicationRes = 2131165539;
            }
            implication = context.getString(implicationRes);
        }
        return implication;
    }

    public boolean isAirPolluted() {
            // By Java precedence this reads as (hasAQIData() and level at least 3) or value at
            // least 101. Without data the value is -1, so the second part is false too. Example:
            // level 2 with value 120 counts as polluted.
            return hasAQIData() && (getAQI_level() >= 3) || (getAQI_value() >= 101);
    }

    private static boolean isWeatherIconValid(int icon){
        // The range 0 to 44 matches the 45 WeatherStatus constants, so any accepted code has a
        // status.
        return icon >= 0 && icon <= 44;
    }
}
