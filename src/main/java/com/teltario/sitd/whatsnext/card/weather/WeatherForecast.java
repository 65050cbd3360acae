/*
 * Reads one city's weather, a seven-day forecast and air-quality data from a weather content
 * provider and exposes them to app, widget, notification and other views. load queries the
 * city-weather and widget-city tables, and parseForecast turns the first city row into seven
 * DayForecast entries. The widget row then sets Celsius or Fahrenheit, and a matching aqiinfo row
 * fills the AQI level and pollutant units. When the provider is missing or the city data is
 * unusable, the result is the shared EMPTY instance, compared by reference, and that case may send
 * a refresh broadcast. Icon codes 0 to 44 index both the icon tables and WeatherStatus by ordinal,
 * so the three must stay aligned.
 */
package com.teltario.sitd.whatsnext.card.weather;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.Logger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Only parseForecast and load fill an instance, through direct field writes and private setters,
 * so callers read the result through the getters and getDay.
 */
public class  WeatherForecast {

	/**
	 * Drives getTemperatureUnit. load copies the widget-city unit into it and into every day via
	 * setCelsius, and it stays true when the widget row has no tempunits column.
	 */
	private boolean celsius = true;
	/**
	 * These "unknown" defaults are visible on EMPTY; any forecast load returns other than EMPTY
	 * has had all five strings overwritten by parseForecast from the provider row.
	 */
	private String cityName = "unknown";
	private String adminArea = "unknown";
	private String country = "unknown";
	/**
	 * Starts as construction time, but parseForecast replaces it with lastupdate_long before any
	 * check. For EMPTY it is the time the class was initialised.
	 */
	private Long lastUpdate = System.currentTimeMillis();
	/**
	 * Used as the bound argument of the aqiinfo query in load; parseForecast rejects null or the
	 * literal "null".
	 */
	private String cityId = "unknown";
	private String url = "unknown";

	/**
	 * Holds seven entries after a successful parse, with index 0 also carrying current conditions.
	 * It is empty on EMPTY, so getDay then always returns DayForecast.EMPTY.
	 */
	private List<DayForecast> days = new ArrayList<DayForecast>();

	/**
	 * -1 means no AQI row was read, and hasAqi tests exactly this sentinel. aqiLevel uses 1 to 6
	 * for pollution bands, while 0 or below selects the no-data text and icons.
	 */
	private int aqiValue = -1;
	private int aqiLevel = -1;

	/**
	 * When non-empty, getAqiLevelText returns this text instead of the level-based resource
	 * string.
	 */
	private String aqiDescription = "";

	// Indexed by CardHolderType ordinal, then icon size, then weather icon.
	private static int[][][] iconResByTypeAndSize = {
			{
				{
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.mostlysunny,
						R.drawable.partlysunny,
						R.drawable.intermittentclouds,
						R.drawable.hazysunshine,
						R.drawable.mostlycloudy,
						R.drawable.cloudy,
						R.drawable.dreary,
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.fog,
						R.drawable.shower,
						R.drawable.mostlycloudywithshowers,
						R.drawable.partlysunnywithshowers,
						R.drawable.thunderstorm,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.partlysunnywiththundershowers,
						R.drawable.rain,
						R.drawable.flurries,
						R.drawable.mostlycloudywithflurries,
						R.drawable.partlysunnywithflurries,
						R.drawable.snow,
						R.drawable.mostlycloudywithsnow,
						R.drawable.ice,
						R.drawable.sleet,
						R.drawable.freezingrain,
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.rainandsnowmixed,
						R.drawable.sunny,
						R.drawable.ice,
						R.drawable.windy,

						R.drawable.sunny,
						R.drawable.mostlysunny,
						R.drawable.mostlycloudy,
						R.drawable.intermittentclouds,
						R.drawable.hazysunshine,
						R.drawable.mostlycloudy,
						R.drawable.mostlycloudywithshowers,
						R.drawable.mostlycloudywithshowers,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.mostlycloudywithflurries,
						R.drawable.mostlycloudywithsnow,
				}
			},
			{
				{
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.mostlysunny,
						R.drawable.partlysunny,
						R.drawable.intermittentclouds,
						R.drawable.hazysunshine,
						R.drawable.mostlycloudy,
						R.drawable.cloudy,
						R.drawable.dreary,
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.fog,
						R.drawable.shower,
						R.drawable.mostlycloudywithshowers,
						R.drawable.partlysunnywithshowers,
						R.drawable.thunderstorm,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.partlysunnywiththundershowers,
						R.drawable.rain,
						R.drawable.flurries,
						R.drawable.mostlycloudywithflurries,
						R.drawable.partlysunnywithflurries,
						R.drawable.snow,
						R.drawable.mostlycloudywithsnow,
						R.drawable.ice,
						R.drawable.sleet,
						R.drawable.freezingrain,
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.rainandsnowmixed,
						R.drawable.sunny,
						R.drawable.ice,
						R.drawable.windy,

						R.drawable.sunny,
						R.drawable.mostlysunny,
						R.drawable.mostlycloudy,
						R.drawable.intermittentclouds,
						R.drawable.hazysunshine,
						R.drawable.mostlycloudy,
						R.drawable.mostlycloudywithshowers,
						R.drawable.mostlycloudywithshowers,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.mostlycloudywithflurries,
						R.drawable.mostlycloudywithsnow,
				}
			},
			{
				{
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.mostlysunny,
						R.drawable.partlysunny,
						R.drawable.intermittentclouds,
						R.drawable.hazysunshine,
						R.drawable.mostlycloudy,
						R.drawable.cloudy,
						R.drawable.dreary,
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.fog,
						R.drawable.shower,
						R.drawable.mostlycloudywithshowers,
						R.drawable.partlysunnywithshowers,
						R.drawable.thunderstorm,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.partlysunnywiththundershowers,
						R.drawable.rain,
						R.drawable.flurries,
						R.drawable.mostlycloudywithflurries,
						R.drawable.partlysunnywithflurries,
						R.drawable.snow,
						R.drawable.mostlycloudywithsnow,
						R.drawable.ice,
						R.drawable.sleet,
						R.drawable.freezingrain,
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.rainandsnowmixed,
						R.drawable.sunny,
						R.drawable.ice,
						R.drawable.windy,

						R.drawable.sunny,
						R.drawable.mostlysunny,
						R.drawable.mostlycloudy,
						R.drawable.intermittentclouds,
						R.drawable.hazysunshine,
						R.drawable.mostlycloudy,
						R.drawable.mostlycloudywithshowers,
						R.drawable.mostlycloudywithshowers,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.mostlycloudywithflurries,
						R.drawable.mostlycloudywithsnow,
				},
				{
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.mostlysunny,
						R.drawable.partlysunny,
						R.drawable.intermittentclouds,
						R.drawable.hazysunshine,
						R.drawable.mostlycloudy,
						R.drawable.cloudy,
						R.drawable.dreary,
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.fog,
						R.drawable.shower,
						R.drawable.mostlycloudywithshowers,
						R.drawable.partlysunnywithshowers,
						R.drawable.thunderstorm,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.partlysunnywiththundershowers,
						R.drawable.rain,
						R.drawable.flurries,
						R.drawable.mostlycloudywithflurries,
						R.drawable.partlysunnywithflurries,
						R.drawable.snow,
						R.drawable.mostlycloudywithsnow,
						R.drawable.ice,
						R.drawable.sleet,
						R.drawable.freezingrain,
						R.drawable.sunny,
						R.drawable.sunny,
						R.drawable.rainandsnowmixed,
						R.drawable.sunny,
						R.drawable.ice,
						R.drawable.windy,

						R.drawable.sunny,
						R.drawable.mostlysunny,
						R.drawable.mostlycloudy,
						R.drawable.intermittentclouds,
						R.drawable.hazysunshine,
						R.drawable.mostlycloudy,
						R.drawable.mostlycloudywithshowers,
						R.drawable.mostlycloudywithshowers,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.mostlycloudywiththundershowers,
						R.drawable.mostlycloudywithflurries,
						R.drawable.mostlycloudywithsnow,
				}
			},
			{
				{
						R.drawable.transcover_weather_big_unknow,
						R.drawable.transcover_weather_big_sunny,
						R.drawable.transcover_weather_big_mostlysunny,
						R.drawable.transcover_weather_big_partlysunny,
						R.drawable.transcover_weather_big_intermittentclouds,
						R.drawable.transcover_weather_big_hazysunshine,
						R.drawable.transcover_weather_big_mostlycloudy,
						R.drawable.transcover_weather_big_cloudy,
						R.drawable.transcover_weather_big_dreary,
						R.drawable.transcover_weather_big_unknow,
						R.drawable.transcover_weather_big_unknow,
						R.drawable.transcover_weather_big_fog,
						R.drawable.transcover_weather_big_shower,
						R.drawable.transcover_weather_big_mostlycloudywithshowers,
						R.drawable.transcover_weather_big_partlysunnywithshowers,
						R.drawable.transcover_weather_big_thunderstorm,
						R.drawable.transcover_weather_big_mostlycloudywiththundershowers,
						R.drawable.transcover_weather_big_partlysunnywiththundershowers,
						R.drawable.transcover_weather_big_rain,
						R.drawable.transcover_weather_big_flurries,
						R.drawable.transcover_weather_big_mostlycloudywithflurries,
						R.drawable.transcover_weather_big_partlysunnywithflurries,
						R.drawable.transcover_weather_big_snow,
						R.drawable.transcover_weather_big_mostlycloudywithsnow,
						R.drawable.transcover_weather_big_ice,
						R.drawable.transcover_weather_big_sleet,
						R.drawable.transcover_weather_big_freezingrain,
						R.drawable.transcover_weather_big_unknow,
						R.drawable.transcover_weather_big_unknow,
						R.drawable.transcover_weather_big_rainandsnowmixed,
						R.drawable.transcover_weather_big_sunny,
						R.drawable.transcover_weather_big_ice,
						R.drawable.transcover_weather_big_windy,

						R.drawable.transcover_weather_big_sunny,
						R.drawable.transcover_weather_big_mostlysunny,
						R.drawable.transcover_weather_big_mostlycloudy,
						R.drawable.transcover_weather_big_intermittentclouds,
						R.drawable.transcover_weather_big_hazysunshine,
						R.drawable.transcover_weather_big_mostlycloudy,
						R.drawable.transcover_weather_big_mostlycloudywithshowers,
						R.drawable.transcover_weather_big_mostlycloudywithshowers,
						R.drawable.transcover_weather_big_mostlycloudywiththundershowers,
						R.drawable.transcover_weather_big_mostlycloudywiththundershowers,
						R.drawable.transcover_weather_big_mostlycloudywithflurries,
						R.drawable.transcover_weather_big_mostlycloudywithsnow,
				}
			},
			{
				{
						R.drawable.asus_robin_weather_hot,
						R.drawable.asus_robin_weather_sunny,
						R.drawable.asus_robin_weather_sunny,
						R.drawable.asus_robin_weather_sunny,
						R.drawable.asus_robin_weather_cloud,
						R.drawable.asus_robin_weather_hazysunshine,
						R.drawable.asus_robin_weather_cloudy,
						R.drawable.asus_robin_weather_cloudy,
						R.drawable.asus_robin_weather_cloudy,
						R.drawable.asus_robin_weather_hot,
						R.drawable.asus_robin_weather_hot,
						R.drawable.asus_robin_weather_fog,
						R.drawable.asus_robin_weather_rain,
						R.drawable.asus_robin_weather_rain,
						R.drawable.asus_robin_weather_rain,
						R.drawable.asus_robin_weather_thunder,
						R.drawable.asus_robin_weather_thunder,
						R.drawable.asus_robin_weather_thunder,
						R.drawable.asus_robin_weather_rain,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_hot,
						R.drawable.asus_robin_weather_hot,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_sunny,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_windy,

						R.drawable.asus_robin_weather_sunny,
						R.drawable.asus_robin_weather_sunny,
						R.drawable.asus_robin_weather_cloudy,
						R.drawable.asus_robin_weather_cloud,
						R.drawable.asus_robin_weather_hazysunshine,
						R.drawable.asus_robin_weather_cloudy,
						R.drawable.asus_robin_weather_rain,
						R.drawable.asus_robin_weather_rain,
						R.drawable.asus_robin_weather_rain,
						R.drawable.asus_robin_weather_rain,
						R.drawable.asus_robin_weather_snow,
						R.drawable.asus_robin_weather_snow,
				}
			}
	};

	/**
	 * Flat table used by getIconDrawable. Its 45 entries equal the APP row of
	 * iconResByTypeAndSize: codes 0 to 32 come before the blank line and 33 to 44 after it,
	 * matching the WeatherStatus ordinals.
	 */
	private static int[] iconResIds = {
			R.drawable.sunny,
			R.drawable.sunny,
			R.drawable.mostlysunny,
			R.drawable.partlysunny,
			R.drawable.intermittentclouds,
			R.drawable.hazysunshine,
			R.drawable.mostlycloudy,
			R.drawable.cloudy,
			R.drawable.dreary,
			R.drawable.sunny,
			R.drawable.sunny,
			R.drawable.fog,
			R.drawable.shower,
			R.drawable.mostlycloudywithshowers,
			R.drawable.partlysunnywithshowers,
			R.drawable.thunderstorm,
			R.drawable.mostlycloudywiththundershowers,
			R.drawable.partlysunnywiththundershowers,
			R.drawable.rain,
			R.drawable.flurries,
			R.drawable.mostlycloudywithflurries,
			R.drawable.partlysunnywithflurries,
			R.drawable.snow,
			R.drawable.mostlycloudywithsnow,
			R.drawable.ice,
			R.drawable.sleet,
			R.drawable.freezingrain,
			R.drawable.sunny,
			R.drawable.sunny,
			R.drawable.rainandsnowmixed,
			R.drawable.sunny,
			R.drawable.ice,
			R.drawable.windy,

			R.drawable.sunny,
			R.drawable.mostlysunny,
			R.drawable.mostlycloudy,
			R.drawable.intermittentclouds,
			R.drawable.hazysunshine,
			R.drawable.mostlycloudy,
			R.drawable.mostlycloudywithshowers,
			R.drawable.mostlycloudywithshowers,
			R.drawable.mostlycloudywiththundershowers,
			R.drawable.mostlycloudywiththundershowers,
			R.drawable.mostlycloudywithflurries,
			R.drawable.mostlycloudywithsnow,
	};

	/**
	 * Looks up the resource id for the icon code in iconResIds, passes it with the app resources
	 * to com.larvalabs.svgandroid.c.a and returns Ng() of that result. The icon must be 0 to 44,
	 * or the array access throws ArrayIndexOutOfBoundsException.
	 */
	public static PictureDrawable getIconDrawable(Context context, int icon) {
		return com.larvalabs.svgandroid.c.a(context.getResources(), iconResIds[icon]).Ng();
	}

	/**
	 * Any index outside 0 to size-1, including every index on EMPTY, returns the shared
	 * DayForecast.EMPTY instead of throwing.
	 */
	public DayForecast getDay(int dayIdx) {
		if (dayIdx >= 0 && dayIdx < days.size()) {
			return days.get(dayIdx);
		} else {
			return DayForecast.EMPTY;
		}
	}

	/**
	 * Runs in four steps: query both provider tables, parse the first city row, apply the widget
	 * temperature unit, then either attach AQI data or, for EMPTY, ask for a refresh. With
	 * requireIsToday set, a forecast last updated on an earlier calendar day comes back as EMPTY.
	 */
	public static WeatherForecast load(Context context, boolean requireIsToday) {

		Cursor c = null;
		Cursor widgetCityCursor = null;
		Cursor aqiCursor = null;
		try {
			// Only rows with currentLocation = 0 are requested; parseForecast uses the first one
			// returned.
			Uri uri = Uri.parse("content://com.teltario.weathertime.provider/cityweather");
			c = context.getContentResolver().query(uri, null, "currentLocation = 0", null, null);
			Uri widgetCityWeatherUri = Uri.parse("content://com.teltario.weathertime.provider/widgetcity");
			// Sorting by _id ascending makes the first widget-city row the one whose temperature
			// unit is applied.
			widgetCityCursor = context.getContentResolver().query(widgetCityWeatherUri, null, null, null, "_id ASC");

			if (c == null || widgetCityCursor == null) {
				return EMPTY;
			}
			
		} catch (IllegalArgumentException ex) {
			// The resolver throws IllegalArgumentException when no provider matches the URI; the
			// finally below still runs afterwards.
			Logger.logException(ex, "cannot find weather provider");			
			return EMPTY;			
		} finally {
			// Without both cursors nothing can be read: release what was opened and give up.
			if (c == null || widgetCityCursor == null) {
				if (c != null) {
					c.close();
				}
				if (widgetCityCursor != null) {
					widgetCityCursor.close();
				}
				// A return inside finally replaces the try's return and discards any exception the
				// try threw. Every path with a null cursor, including an uncaught exception from
				// query, therefore ends here with EMPTY.
				return EMPTY;
			}
		}
		// parseForecast closes c itself once it reaches the day loop. It returns the EMPTY
		// constant when the row is missing, stale or invalid.
		WeatherForecast result = parseForecast(c, requireIsToday);

		try {
			// Only the first widget-city row is read. A null tempunits value counts as Celsius,
			// and any other value than "C", for example "F", switches to Fahrenheit.
			if (widgetCityCursor.moveToNext()) {
				int tempunits = widgetCityCursor.getColumnIndex("tempunits");
				String temperUnits = null;
				if (tempunits != -1) {
					temperUnits = widgetCityCursor.getString(tempunits);
					result.setCelsius(temperUnits != null ? "C".equals(temperUnits) : true);
				}
			}
		} finally {
			widgetCityCursor.close();
		}

		// The identity check works because every failure path in parseForecast returns the EMPTY
		// constant itself.
		if (result == EMPTY) {
			requestUpdateIfStale(context);
		} else {
			try {
				String cityId = result.cityId;
				Uri aqiUri = Uri.parse("content://com.teltario.weathertime.provider/aqiinfo");
				// Only the first matching row is used. With no row, aqiValue stays -1 and hasAqi
				// stays false.
				aqiCursor = context.getContentResolver().query(aqiUri, null, "cityId=?", new String[]{cityId}, null);
				if (aqiCursor != null && aqiCursor.moveToNext()) {
					int aqiValue = aqiCursor.getInt(aqiCursor.getColumnIndex("aqi_value"));
					int aqiLevel = aqiCursor.getInt(aqiCursor.getColumnIndex("aqi_level"));
					String so2 = aqiCursor.getString(aqiCursor.getColumnIndex("so2_value"));
					String no2 = aqiCursor.getString(aqiCursor.getColumnIndex("no2_value"));
					String pm10 = aqiCursor.getString(aqiCursor.getColumnIndex("pm10_value"));
					String pm25 = aqiCursor.getString(aqiCursor.getColumnIndex("pm25_value"));
					// The o3, co, rid, description and site-name columns are optional. For an
					// absent column getColumnIndex yields -1, and the catch clauses turn the
					// resulting read failure into a logged warning while the preset default is
					// kept.
					String o3 = "";
					try {
						o3 = aqiCursor.getString(aqiCursor.getColumnIndex("o3_value"));
					} catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
						Logger.logWarning("no o3 column in db");
					}
					String co = "";
					try {
						co = aqiCursor.getString(aqiCursor.getColumnIndex("co_value"));
					} catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
						Logger.logWarning("no co column in db");
					}
					// Defaults to 14 when CITY_WEATHER_RID_LONG cannot be read. The same value
					// becomes the location of all six pollutant units.
					int rid = 14;
					try {
						rid = aqiCursor.getInt(aqiCursor.getColumnIndex("CITY_WEATHER_RID_LONG"));
					} catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
						Logger.logWarning("no rid column in db");
					}
					// setAqiValue and setAqiLevel return this, so each line writes the same two
					// values again before setting one pollutant. The net effect is one value, one
					// level and six units sharing rid.
					result.setAqiValue(aqiValue).setAqiLevel(aqiLevel).setSo2(so2, rid);
					result.setAqiValue(aqiValue).setAqiLevel(aqiLevel).setNo2(no2, rid);
					result.setAqiValue(aqiValue).setAqiLevel(aqiLevel).setPm25(pm25, rid);
					result.setAqiValue(aqiValue).setAqiLevel(aqiLevel).setPm10(pm10, rid);
					result.setAqiValue(aqiValue).setAqiLevel(aqiLevel).setO3(o3, rid);
					result.setAqiValue(aqiValue).setAqiLevel(aqiLevel).setCo(co, rid);

					String aqiDescription = "";
					try {
						aqiDescription = aqiCursor.getString(aqiCursor.getColumnIndex("aqi_description"));
					} catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
						Logger.logWarning("no description column in db");
					}
					// A null or empty description lets getAqiLevelText fall back to the aqiLevel
					// strings.
					result.setAqiDescription(aqiDescription);
					String siteName = "";
					try {
						siteName = aqiCursor.getString(aqiCursor.getColumnIndex("site_name"));
					} catch (CursorIndexOutOfBoundsException | IllegalStateException e) {
						Logger.logWarning("no site column in db");
					}
					// Must follow setPm10 above, which makes pm10 non-null; the site name is given
					// to the PM10 unit only.
					result.attachSiteName(context, siteName);
				}
			} catch (IllegalArgumentException e) {
				// If the AQI query throws, the failure is logged and the weather forecast is still
				// returned without AQI data. The finally closes the AQI cursor on every path.
				Logger.logException(e, "AQI Data not available");
			} catch (SecurityException e) {
				Logger.logException(e, "AQI DB not available");
			} finally {
				if (aqiCursor != null) {
					aqiCursor.close();
				}
			}
		}

		// Both cursors are closed here on every path that got past the early returns, although
		// parseForecast and the finally above may already have closed them.
		c.close();
		widgetCityCursor.close();
		return result;
	}

	/**
	 * Each pollutant getter returns null unless load found an AQI row for this forecast.
	 */
	public AqiUnit getNo2() {
		return no2;
	}

	/**
	 * Each pollutant setter points its field at the matching static AqiUnit member, not a new
	 * object, then writes this row's value and rid into it. Every forecast holding that member
	 * therefore sees the most recently loaded reading. Returning this allows the chained calls in
	 * load.
	 */
	private WeatherForecast setNo2(String no2, int rid) {
		this.no2 = AqiUnit.NO2;
		this.no2.setValue(no2);
		this.no2.setLocation(rid);
		return this;
	}

	public AqiUnit getPm25() {
		return pm25;
	}

	private WeatherForecast setPm25(String pm25, int rid) {
		this.pm25 = AqiUnit.PM25;
		this.pm25.setValue(pm25);
		this.pm25.setLocation(rid);
		return this;
	}

	public AqiUnit getPm10() {
		return pm10;
	}

	private WeatherForecast setPm10(String pm10, int rid) {
		this.pm10 = AqiUnit.PM10;
		this.pm10.setValue(pm10);
		this.pm10.setLocation(rid);
		return this;
	}

	public AqiUnit getSo2() {
		return so2;
	}

	private WeatherForecast setSo2(String so2, int rid) {
		this.so2 = AqiUnit.SO2;
		this.so2.setValue(so2);
		this.so2.setLocation(rid);
		return this;
	}

	public AqiUnit getO3() {
		return o3;
	}

	/**
	 * The value is the empty string when the o3 column was absent.
	 */
	private WeatherForecast setO3(String value, int rid) {
		this.o3 = AqiUnit.O3;
		this.o3.setValue(value);
		this.o3.setLocation(rid);
		return this;
	}

	public AqiUnit getCo() {
		return co;
	}

	/**
	 * The value is the empty string when the co column was absent.
	 */
	private WeatherForecast setCo(String value, int rid) {
		this.co = AqiUnit.CO;
		this.co.setValue(value);
		this.co.setLocation(rid);
		return this;
	}

	public int getAqiValue() {
		return aqiValue;
	}

	private WeatherForecast setAqiValue(int aqiValue) {
		this.aqiValue = aqiValue;
		return this;
	}

	public int getAqiLevel() {
		return aqiLevel;
	}

	private WeatherForecast setAqiLevel(int aqiLevel) {
		this.aqiLevel = aqiLevel;
		return this;
	}

	private WeatherForecast setAqiDescription(String description) {
		this.aqiDescription = description;
		return this;
	}

	/**
	 * The provider description comes first; otherwise a level of 0 or below returns "", and levels
	 * 1 to 6 return their resource string. A level above 6 would reach getString with id 0, which
	 * Android's Resources cannot resolve and answers with NotFoundException.
	 */
	public String getAqiLevelText(Context context) {
		if(!TextUtils.isEmpty(aqiDescription)){
			return aqiDescription;
		}
		if (aqiLevel <= 0) {
			return "";
		}
		int aqiIntResId;
		if (aqiLevel == 1) {
			aqiIntResId = R.string.air_pollution_level_excellent;
		} else if (aqiLevel == 2) {
			aqiIntResId = R.string.air_pollution_level_good;
		} else if (aqiLevel == 3) {
			aqiIntResId = R.string.air_pollution_level_lightly;
		} else if (aqiLevel == 4) {
			aqiIntResId = R.string.air_pollution_level_moderately;
		} else if (aqiLevel == 5) {
			aqiIntResId = R.string.air_pollution_level_heavily;
		} else if (aqiLevel == 6) {
			aqiIntResId = R.string.air_pollution_level_severely;
		} else {
			aqiIntResId = 0;
		}
		return context.getString(aqiIntResId);
	}

	private WeatherForecast attachSiteName(Context context, String siteName) {
		// Precondition: setPm10 has already run, otherwise pm10 is null and this call throws
		// NullPointerException.
		this.pm10.updateSiteName(context, siteName);
		return this;
	}

	/**
	 * Unlike getAqiLevelText, this ignores aqiDescription. Levels 3 and 4 share the
	 * lightly-polluted text, and the same rules for 0 or below and above 6 apply.
	 */
	public String getHealthImplications(Context context) {
		if (aqiLevel <= 0) {
			return "";
		}
		int aqiIntResId;
		if (aqiLevel == 1) {
			aqiIntResId = R.string.health_implications_excellent;
		} else if (aqiLevel == 2) {
			aqiIntResId = R.string.health_implications_good;
		} else if (aqiLevel == 3 || aqiLevel == 4) {
			aqiIntResId = R.string.health_implications_lightly_polluted;
		} else if (aqiLevel == 5) {
			aqiIntResId = R.string.health_implications_heavily_polluted;
		} else if (aqiLevel == 6) {
			aqiIntResId = R.string.health_implications_severely_Polluted;
		} else {
			aqiIntResId = 0;
		}
		return context.getString(aqiIntResId);
	}

	/**
	 * Levels of 0 or below, including the -1 of a forecast without AQI, map to the _0 icon, and 1
	 * to 6 map to the same-numbered icon. Anything above 6 returns 0, which is never a valid
	 * resource id.
	 */
	public int getAirPollutionIcon() {
		int drawableResId = 0;
		if (aqiLevel <= 0) {
			drawableResId = R.drawable.asus_whatsnext_ic_airpollution_0;
		} else if (aqiLevel == 1) {
			drawableResId = R.drawable.asus_whatsnext_ic_airpollution_1;
		} else if (aqiLevel == 2) {
			drawableResId = R.drawable.asus_whatsnext_ic_airpollution_2;
		} else if (aqiLevel == 3) {
			drawableResId = R.drawable.asus_whatsnext_ic_airpollution_3;
		} else if (aqiLevel == 4) {
			drawableResId = R.drawable.asus_whatsnext_ic_airpollution_4;
		} else if (aqiLevel == 5) {
			drawableResId = R.drawable.asus_whatsnext_ic_airpollution_5;
		} else if (aqiLevel == 6) {
			drawableResId = R.drawable.asus_whatsnext_ic_airpollution_6;
		}
		return drawableResId;
	}

	/**
	 * Same mapping as getAirPollutionIcon, using the widget_ variants of the drawables.
	 */
	public int getWidgetAirPollutionIcon() {
		int drawableResId = 0;
		if (aqiLevel <= 0) {
			drawableResId = R.drawable.widget_asus_whatsnext_ic_airpollution_0;
		} else if (aqiLevel == 1) {
			drawableResId = R.drawable.widget_asus_whatsnext_ic_airpollution_1;
		} else if (aqiLevel == 2) {
			drawableResId = R.drawable.widget_asus_whatsnext_ic_airpollution_2;
		} else if (aqiLevel == 3) {
			drawableResId = R.drawable.widget_asus_whatsnext_ic_airpollution_3;
		} else if (aqiLevel == 4) {
			drawableResId = R.drawable.widget_asus_whatsnext_ic_airpollution_4;
		} else if (aqiLevel == 5) {
			drawableResId = R.drawable.widget_asus_whatsnext_ic_airpollution_5;
		} else if (aqiLevel == 6) {
			drawableResId = R.drawable.widget_asus_whatsnext_ic_airpollution_6;
		}
		return drawableResId;
	}
	
	/**
	 * Numbering is shifted by one: no data gives notification_aqi_1 and level n gives
	 * notification_aqi_(n+1). So level 3 gives notification_aqi_4 and level 6 gives
	 * notification_aqi_7.
	 */
	public int getNotificationAqiIcon() {
		int drawableResId = 0;
		if (aqiLevel <= 0) {
			drawableResId = R.drawable.notification_aqi_1;
		} else if (aqiLevel == 1) {
			drawableResId = R.drawable.notification_aqi_2;
		} else if (aqiLevel == 2) {
			drawableResId = R.drawable.notification_aqi_3;
		} else if (aqiLevel == 3) {
			drawableResId = R.drawable.notification_aqi_4;
		} else if (aqiLevel == 4) {
			drawableResId = R.drawable.notification_aqi_5;
		} else if (aqiLevel == 5) {
			drawableResId = R.drawable.notification_aqi_6;
		} else if (aqiLevel == 6) {
			drawableResId = R.drawable.notification_aqi_7;
		}
		return drawableResId;
	}

	/**
	 * The bounds match the 45 entries of each icon table and the 45 WeatherStatus constants, so a
	 * code that passes can index any of them.
	 */
	private static boolean isValidIcon(int icon) {
		return icon >= 0 && icon <= 44;
	}

	/**
	 * Reads only the first row. It returns EMPTY when the cursor is null or empty, lastupdate_long
	 * is 0, or requireIsToday is set and the update is from another day. It also returns EMPTY
	 * when cityId or cityname is null or "null", when any icon is outside 0 to 44, or when any
	 * read in the day loop throws.
	 */
	private static WeatherForecast parseForecast(Cursor c, boolean requireIsToday) {

		WeatherForecast weatherForecast;

		if (c == null) {
			weatherForecast = EMPTY;
		} else if (c.moveToNext()) {
			weatherForecast = new WeatherForecast();
			weatherForecast.lastUpdate = c.getLong(c.getColumnIndex("lastupdate_long"));

			DateTime lastUpdateDate = new DateTime(weatherForecast.lastUpdate);

			// Both instants are cut to midnight in the default time zone. An update at 23:50
			// yesterday checked at 00:10 today gives different midnights, so it is rejected when
			// requireIsToday is true.
			if (weatherForecast.lastUpdate == 0 || (requireIsToday && !lastUpdateDate.withMillisOfDay(0).isEqual(DateTime.now().withMillisOfDay(0)))) {
				return EMPTY;
			}

			weatherForecast.cityId = c.getString(c.getColumnIndex("cityId"));
			weatherForecast.cityName = c.getString(c.getColumnIndex("cityname"));
			weatherForecast.adminArea = c.getString(c.getColumnIndex("adminArea"));
			weatherForecast.country = c.getString(c.getColumnIndex("country"));
			weatherForecast.url = c.getString(c.getColumnIndex("url"));
			// The literal string "null" is rejected the same way as a Java null.
			if ((weatherForecast.cityId == null || weatherForecast.cityName == null) || ("null".equals(weatherForecast.cityId) || "null".equals(weatherForecast.cityName))) {
				return EMPTY;
			}
			// suffix is the day index as text, so day 0 reads columns such as sunrise0 and
			// hightemp_day0, and day 6 reads sunrise6.
			String suffix = null;
			try {
				// Runs seven times, days 0 to 6. A failure on any day discards the whole forecast
				// rather than keeping the days already added.
				for (int day = 0; day <= 6; day++) {
					suffix = String.valueOf(day);
					DayForecast d = new DayForecast();
					// Only day 0 gets current conditions (wind, text, temperature, real feel,
					// humidity) and takes its icon from weathericon. Later days read icon_dayN and
					// weather_shot_textN and leave the other current-condition fields at their
					// DayForecast defaults.
					if (day == 0) {
						d.speedUnits = c.getString(c.getColumnIndex("speedunits"));
						d.windSpeed = c.getInt(c.getColumnIndex("windspeed"));
						d.windDirection = c.getString(c.getColumnIndex("winddirection"));
						d.weatherText = c.getString(c.getColumnIndex("weathertext"));
						d.temperature = c.getFloat(c.getColumnIndex("temperature"));
						d.realFeel = c.getFloat(c.getColumnIndex("realfeel"));
						d.humidity = c.getString(c.getColumnIndex("humidity"));
						// Integer.valueOf throws NumberFormatException for null or non-numeric
						// text, and the catch below turns that into EMPTY.
						d.icon = Integer.valueOf(c.getString(c.getColumnIndex("weathericon")));
					} else {
						d.icon = Integer.valueOf(c.getString(c.getColumnIndex("icon_day" + suffix)));
						d.weatherText = c.getString(c.getColumnIndex("weather_shot_text" + suffix));
					}

					// Returning from inside the try still runs the finally, so c is closed on this
					// path too.
					if (!isValidIcon(d.icon)) {
						return EMPTY;
					}

					d.sunrise = c.getString(c.getColumnIndex("sunrise" + suffix));
					d.sunset = c.getString(c.getColumnIndex("sunset" + suffix));

					d.highTempDay = c.getFloat(c.getColumnIndex("hightemp_day" + suffix));
					d.lowTempDay = c.getFloat(c.getColumnIndex("lowtemp_day" + suffix));
					d.highTempNight = c.getFloat(c.getColumnIndex("hightemp_night" + suffix));
					d.lowTempNight = c.getFloat(c.getColumnIndex("lowtemp_night" + suffix));
					d.feelHighTemp = c.getFloat(c.getColumnIndex("feel_hightemp" + suffix));
					d.feelLowTemp = c.getFloat(c.getColumnIndex("feel_lowtemp" + suffix));
					weatherForecast.days.add(d);
				}
			} catch (Exception e) {
				// Catches every exception, including a read at the -1 index of a missing column,
				// and replaces the partly built forecast with EMPTY.
				e.printStackTrace();
				weatherForecast = EMPTY;
			} finally {
				// Runs only for rows that reach the loop; the earlier returns leave c open, and
				// load closes it later.
				c.close();
			}
		} else {
			weatherForecast = EMPTY;
		}
		return weatherForecast;
	}

	/**
	 * Writes the header fields first, then appends each day's own toString with no separator.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("WeatherForecast [cityName=" + cityName + ", adminArea=" + adminArea + ", country=" + country + ", lastUpdate=" + lastUpdate + ", cityId=" + cityId + ", url=" + url + "]");
		for (DayForecast day : days) {
			result.append(day.toString());
		}
		return result.toString();
	}

	public String getTemperatureUnit() {
		// Only the label depends on celsius; no temperature is converted in this class.
		return celsius ? "\u00b0C" :  "\u00b0F";
	}

	/**
	 * Shared sentinel for every failure, which callers compare by identity. It has no days,
	 * aqiValue -1 and the "unknown" strings.
	 */
	public static final WeatherForecast EMPTY = new WeatherForecast();

	/**
	 * Holds all 36 unordered pairs of the nine statuses SUNNY, CLOUDY, RAIN, SHOWERS, T_STORMS,
	 * SNOW, FLURRIES, SLEET and ICE. EnumSet equality ignores order, so EnumSet.of(RAIN, SUNNY)
	 * matches the pair added as SUNNY, RAIN.
	 */
	protected static HashSet<EnumSet<WeatherStatus>> pairedStatuses = new HashSet<EnumSet<WeatherStatus>>();
	/**
	 * Statuses at ordinals 0, 9, 10, 27 and 28. In the icon tables these codes map to sunny in the
	 * APP, WIDGET and NOTIFICATION rows, to the unknow drawable in TRANSCOVER and to the hot
	 * drawable in WEAR_NOTIFICATION.
	 */
	static EnumSet<WeatherStatus> unknownStatuses = EnumSet.of(WeatherStatus.UNDEFINED_0, WeatherStatus.UNDEFINED_9,
			WeatherStatus.UNDEFINED_10, WeatherStatus.UNDEFINED_27, WeatherStatus.UNDEFIEND_28);

	static {
		pairedStatuses.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.CLOUDY));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.RAIN));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.SHOWERS));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.T_STORMS));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.SNOW));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.FLURRIES));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.SLEET));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SUNNY, WeatherStatus.ICE));
		pairedStatuses.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.RAIN));
		pairedStatuses.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.SHOWERS));
		pairedStatuses.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.T_STORMS));
		pairedStatuses.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.FLURRIES));
		pairedStatuses.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.SNOW));
		pairedStatuses.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.SLEET));
		pairedStatuses.add(EnumSet.of(WeatherStatus.CLOUDY, WeatherStatus.ICE));
		pairedStatuses.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.SHOWERS));
		pairedStatuses.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.T_STORMS));
		pairedStatuses.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.SNOW));
		pairedStatuses.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.FLURRIES));
		pairedStatuses.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.SLEET));
		pairedStatuses.add(EnumSet.of(WeatherStatus.RAIN, WeatherStatus.ICE));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SHOWERS, WeatherStatus.T_STORMS));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SHOWERS, WeatherStatus.SNOW));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SHOWERS, WeatherStatus.FLURRIES));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SHOWERS, WeatherStatus.SLEET));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SHOWERS, WeatherStatus.ICE));
		pairedStatuses.add(EnumSet.of(WeatherStatus.T_STORMS, WeatherStatus.SNOW));
		pairedStatuses.add(EnumSet.of(WeatherStatus.T_STORMS, WeatherStatus.FLURRIES));
		pairedStatuses.add(EnumSet.of(WeatherStatus.T_STORMS, WeatherStatus.SLEET));
		pairedStatuses.add(EnumSet.of(WeatherStatus.T_STORMS, WeatherStatus.ICE));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SNOW, WeatherStatus.FLURRIES));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SNOW, WeatherStatus.SLEET));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SNOW, WeatherStatus.ICE));
		pairedStatuses.add(EnumSet.of(WeatherStatus.FLURRIES, WeatherStatus.SLEET));
		pairedStatuses.add(EnumSet.of(WeatherStatus.FLURRIES, WeatherStatus.ICE));
		pairedStatuses.add(EnumSet.of(WeatherStatus.SLEET, WeatherStatus.ICE));
	}

	/**
	 * Each unit stays null until its setter runs in load.
	 */
	private AqiUnit so2;
	private AqiUnit no2;
	private AqiUnit pm25;
	private AqiUnit pm10;
	private AqiUnit o3;
	private AqiUnit co;

	private String siteName = "";

	/**
	 * Keeps every DayForecast's flag in step with the forecast's, so it must run after
	 * parseForecast has filled days, as load does.
	 */
	private void setCelsius(boolean celsius) {
		this.celsius = celsius;
		for (DayForecast d : days) {
			d.celsius = celsius;
		}
	}

	public String getCityName() {
		return cityName;
	}

	/**
	 * A null type counts as APP, and a size index outside 0 to iconSizeType-1 falls back to 0, so
	 * only NOTIFICATION accepts size 1. For example, (40, NOTIFICATION, 1) returns
	 * mostlycloudywithshowers from the second NOTIFICATION table, while (40, WIDGET, 1) resets the
	 * size to 0. Codes of 45 or more return sunny, and negative codes throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getIconResource(int icon, CardHolderType type, int firstLevelType) {

		if (type == null) {
			type = CardHolderType.APP;
		}

		if (firstLevelType < 0 || firstLevelType >= type.iconSizeType) {
			firstLevelType = 0;
		}

		int viewTypeOrdinal = type.ordinal();
		if (icon < iconResByTypeAndSize[viewTypeOrdinal][firstLevelType].length) {
			return iconResByTypeAndSize[viewTypeOrdinal][firstLevelType][icon];
		} else {
			return R.drawable.sunny;
		}
	}

	public Long getLastUpdate() {
		return this.lastUpdate;
	}

	/**
	 * True whenever an AQI row set a value other than -1. A provider value of -1 cannot be told
	 * apart from no data.
	 */
	public boolean hasAqi() {
		return aqiValue != -1;
	}

	/**
	 * Compares the time stored in WeatherPrefs with today's local midnight. Only when that time is
	 * 0 or falls on another day does it record the request and broadcast the refresh intent with
	 * the extras below.
	 */
	private static void requestUpdateIfStale(Context context) {
		long lastUpdate = WeatherPrefs.getLastUpdatedMillis(context);
		if (lastUpdate == 0 || !DateTime.now().withMillisOfDay(0).isEqual(new DateTime(lastUpdate).withMillisOfDay(0))) {
			WeatherPrefs.markUpdateRequested(context);
			Intent intent = new Intent("com.teltario.weathertime.support.INTENT_ACTION");
			intent.putExtra("content", 7);
			intent.putExtra("supportaction", "com.teltario.sitd.whatsnext");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Same result as hasAqi.
	 */
	public boolean isAqiAvailable() {
		return hasAqi();
	}

	/**
	 * Ordinals index the outer level of iconResByTypeAndSize, so the constants must stay in the
	 * same order as the table blocks. iconSizeType is the number of size arrays in that block, and
	 * getIconResource uses it to clamp the size index.
	 */
	public enum CardHolderType {

		APP(1),
		WIDGET(1),
		NOTIFICATION(2),
		TRANSCOVER(1),
		WEAR_NOTIFICATION(1);

		final int iconSizeType;

		CardHolderType(int iconSizeType) {
			this.iconSizeType = iconSizeType;
		}

	}

	/**
	 * Ordinals equal the provider's icon codes, 45 constants in all, matching isValidIcon and the
	 * length of each icon table.
	 */
	public enum WeatherStatus {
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
		HOT,
		COLD,
		WINDY,

		/**
		 * From here on, ordinals 33 to 44 line up with the entries after the blank line in each
		 * icon table.
		 */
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
		MOSTLY_CLOUDY_WITH_SNOW_NIGHT;
	}

}
