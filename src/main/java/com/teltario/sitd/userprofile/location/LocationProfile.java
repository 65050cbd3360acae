/*
 * Holds a position with a timestamp. Jackson builds it through the annotated constructor, and
 * toString describes the time, including its work-day and work-hour flags, through WorkHourUtil.
 */
package com.teltario.sitd.userprofile.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocationProfile {
	/**
	 * A default-constructed profile keeps Double.MIN_VALUE for both coordinates and 0 for the
	 * time.
	 */
	public double latitude = Double.MIN_VALUE;
	public double longitude = Double.MIN_VALUE;
	public long timeInMillis = 0;
	
	public LocationProfile()
	{
		
	}
	
	@JsonCreator
	public LocationProfile(@JsonProperty("latitude") double latitude, 
			@JsonProperty("longitude") double longitude, 
			@JsonProperty("timeInMillis") long timeInMillis)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeInMillis = timeInMillis;
	}
	
	/**
	 * Formats the time in the default locale and time zone. If formatting or the WorkHourUtil
	 * checks throw, it prints the stack trace and uses "--" instead of the time.
	 */
	@Override
	public String toString() {
		try {
			boolean bIsTodayWorkDay = WorkHourUtil.isWorkDay(timeInMillis);
			boolean bIsWorkHour = WorkHourUtil.isWorkHour(timeInMillis);
			SimpleDateFormat sdf = new SimpleDateFormat("E yyyy/MM/dd HH:mm",
					Locale.getDefault());
			String strTimeDescription = sdf.format(timeInMillis) + " WorkDay="
					+ bIsTodayWorkDay + " WorkHour=" + bIsWorkHour;
			return strTimeDescription + " (" + latitude + ", " + longitude + ")";
		} catch (Exception e) {
			e.printStackTrace();
			return "--" + " (" + latitude + ", " + longitude + ")";
		}
	}
}
