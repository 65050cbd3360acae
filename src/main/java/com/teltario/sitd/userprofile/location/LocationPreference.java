/*
 * Static helpers over one private SharedPreferences file named "LocationPreference". It stores
 * home and office coordinates as strings, the last and the custom address text, a monitor-finished
 * flag, and comma-separated time histories under caller-chosen keys. Saving a custom address
 * removes that place's coordinates, so the matching load returns null until coordinates are saved
 * again. The time-history readers go through loadTimeHistory, which drops future times.
 */
package com.teltario.sitd.userprofile.location;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class LocationPreference {
	public static enum SaveAction {
		FIRST_OF_DAY, LAST_OF_DAY
	}
	
	private final static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Writes both coordinates as decimal strings and commits synchronously. A null address leaves
	 * the previously stored address text in place.
	 */
	public static void saveHomeAddress(Context context, double latitude,
			double longitude, String address) {
		SharedPreferences pref = context.getSharedPreferences("LocationPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("home_latitude_prefkey",
				String.valueOf(latitude)).putString(
						"home_longitude_prefkey",
						String.valueOf(longitude));
		if(address != null)
			editor.putString("last_home_address_prefkey", address);
		editor.commit();
	}

	/**
	 * Returns null when either coordinate key is absent, because parsing a null string throws and
	 * the catch swallows it. Otherwise it prefers the custom address, then the last address, then
	 * "". The result's time is -1, and the text is split at "---" by AddressProfile.
	 */
	public static AddressProfile loadHomeAddress(Context context) {
		AddressProfile address = null;
		SharedPreferences pref = null;
		try {
			pref = context.getSharedPreferences(
					"LocationPreference", Context.MODE_PRIVATE);
			double latitude = Double.valueOf(pref.getString("home_latitude_prefkey", null));
			double longitude = Double.valueOf(pref.getString("home_longitude_prefkey", null));
			String customHome = pref.getString("custom_home_address_prefkey", null);
				if (customHome == null)
					customHome = pref.getString("last_home_address_prefkey", "");
				address = new AddressProfile(latitude, longitude, -1, customHome);
		} catch (Exception e) {
		}
		return address;
	}

	/**
	 * Storing a custom address also removes the stored coordinates, so loadHomeAddress returns
	 * null afterwards.
	 */
	public static void saveCustomHomeAddress(Context context,
			String customAddress) {
		SharedPreferences pref = context.getSharedPreferences(
				"LocationPreference", Context.MODE_PRIVATE);
		pref.edit().putString("custom_home_address_prefkey", customAddress)
				.remove("home_latitude_prefkey")
				.remove("home_longitude_prefkey").commit();
	}

	public static String loadCustomHomeAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"LocationPreference", Context.MODE_PRIVATE);
		String customHome = pref.getString("custom_home_address_prefkey", null);
		return customHome;
	}

	/**
	 * Works like saveHomeAddress, but under the office keys.
	 */
	public static void saveOfficeAddress(Context context, double latitude,
			double longitude, String address) {
		SharedPreferences pref = context.getSharedPreferences(
				"LocationPreference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("office_latitude_prefkey",
				String.valueOf(latitude)).putString(
				"office_longitude_prefkey", String.valueOf(longitude));
		if(address != null)
			editor.putString("last_office_address_prefkey", address);
		editor.commit();
	}

	/**
	 * Works like loadHomeAddress, reading the office keys; it is null when a coordinate is
	 * missing.
	 */
	public static AddressProfile loadOfficeAddress(Context context) {
		AddressProfile address = null;
		SharedPreferences pref = null;
		try {
			pref = context.getSharedPreferences(
					"LocationPreference", Context.MODE_PRIVATE);
			double latitude = Double.valueOf(pref.getString("office_latitude_prefkey", null));
			double longitude = Double.valueOf(pref.getString("office_longitude_prefkey", null));
			String customOffice = pref.getString("custom_office_address_prefkey", null);
				if (customOffice == null)
					customOffice = pref.getString("last_office_address_prefkey", "");
				address = new AddressProfile(latitude, longitude, -1, customOffice);
		} catch (Exception e) {

		}
		return address;
	}

	/**
	 * Works like saveCustomHomeAddress; it drops the office coordinates.
	 */
	public static void saveCustomOfficeAddress(Context context,
			String customAddress) {
		SharedPreferences pref = context.getSharedPreferences(
				"LocationPreference", Context.MODE_PRIVATE);
		pref.edit()
				.putString("custom_office_address_prefkey", customAddress)
				.remove("office_latitude_prefkey")
				.remove("office_longitude_prefkey").commit();
	}

	public static String loadCustomOfficeAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"LocationPreference", Context.MODE_PRIVATE);
		String customOffice = pref.getString("custom_office_address_prefkey", null);
		return customOffice;
	}
	
	/**
	 * Clears all eight home and office keys. The monitor flag and the time histories stay.
	 */
	public static void removeAddress(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("LocationPreference", Context.MODE_PRIVATE);
		pref.edit()
			.remove("home_latitude_prefkey")
			.remove("home_longitude_prefkey")
			.remove("office_latitude_prefkey")
			.remove("office_longitude_prefkey")
			.remove("last_home_address_prefkey")
			.remove("last_office_address_prefkey")
			.remove("custom_home_address_prefkey")
			.remove("custom_office_address_prefkey")
			.commit();
	}
	
	/**
	 * Defaults to false when the flag was never saved.
	 */
	public static boolean loadMonitorFinished(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"LocationPreference", Context.MODE_PRIVATE);
		return pref.getBoolean("location_monitor_finished_prefkey", false);
	}
	
	public static void saveMonitorFinished(Context context, boolean finished) {
		context.getSharedPreferences("LocationPreference", Context.MODE_PRIVATE).edit()
				.putBoolean("location_monitor_finished_prefkey", finished).commit();
	}

	/**
	 * Appends one time to a comma-separated history, as loadTimeHistory reads it.
	 */
	public static void addTimeHistory(Context context, String prefsKey, long time) {
		SharedPreferences pref = context.getSharedPreferences("LocationPreference", Context.MODE_PRIVATE);
		// The first time is written alone and later ones are added after a comma, so 100 then 250
		// gives "100,250".
		String history = pref.getString(prefsKey, "");
		pref.edit().putString(prefsKey, history.isEmpty() ? String.valueOf(time) : history + "," + time).commit();
	}

	/**
	 * Defaults to false when the key is absent.
	 */
	public static boolean loadConvincible(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"LocationPreference", Context.MODE_PRIVATE);
		return pref.getBoolean("location_convincible_prefkey", false);
	}


	
	/**
	 * Parses the comma-separated history and keeps only times not later than now. An empty value
	 * gives an empty list. Parsing stops at the first entry that is not a number, keeping the
	 * times read before it: "100,abc,300" gives [100].
	 */
	public static List<Long> loadTimeHistory(Context context, String prefsKey) {
		long now = System.currentTimeMillis();
		List<Long> historyList = new ArrayList<Long>();
		
		try {
			SharedPreferences pref = context.getSharedPreferences("LocationPreference", Context.MODE_PRIVATE);
			String historyStr = pref.getString(prefsKey, "");
			if (!historyStr.equals("")) {
				String[] splitHistory = historyStr.split(",");
				for (String eachTime : splitHistory) {
					long time = Long.valueOf(eachTime);
					if (now >= time) {
						historyList.add(time);
					}
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return historyList;
	}
	
	/**
	 * Returns the history newest first as a JSON array, so stored "100,300" gives "[300,100]".
	 */
	public static String getTimeHistory(Context ctx, String prefsKey) {
		List<Long> history = loadTimeHistory(ctx, prefsKey);
		Collections.sort(history);
		Collections.reverse(history);
		
		try {
			return mapper.writeValueAsString(history);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Averages each time's milliseconds of day in the default zone, and returns 0 for an empty
	 * history. For example, 08:00 and 09:00 give 30600000 (08:30). Times on both sides of midnight
	 * average linearly: 23:00 and 01:00 give 12:00.
	 */
	public static long getMeanTime(Context context, String prefsKey) {
		List<Long> historyList = loadTimeHistory(context, prefsKey);
		if (historyList.size() == 0) {
			return 0;
		}
		
		long total = 0;
		for (long history : historyList) {
			total += new DateTime(history).getMillisOfDay();
		}
		
		return total / historyList.size();
	}
}
