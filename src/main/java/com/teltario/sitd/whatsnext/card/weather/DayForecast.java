/*
 * Holds one day's forecast values as public mutable fields; temperatures are floats, and celsius
 * defaults to true.
 */
package com.teltario.sitd.whatsnext.card.weather;

/**
 * One day of the weather app's forecast; day 0 also holds the current conditions.
 */
public class DayForecast {
    /**
     * A shared instance left at the field defaults: zeros, nulls and celsius true.
     */
    public static final DayForecast EMPTY = new DayForecast();

    public String speedUnits;
    public int windSpeed;
    public String windDirection;
    public String weatherText;
    public float temperature;
    public float realFeel;
    public String humidity;
    public int icon;
    public String sunrise;
    public String sunset;
    public float highTempDay;
    public float lowTempDay;
    public float highTempNight;
    public float lowTempNight;
    public float feelHighTemp;
    public float feelLowTemp;
    public boolean celsius = true;
}
