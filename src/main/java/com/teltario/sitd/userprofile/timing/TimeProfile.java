/*
 * A LocationProfile that also carries a type code and a tag. create either sets the time alone or
 * copies a location's coordinates and time, and the JSON constructor maps "time" onto
 * timeInMillis.
 */
package com.teltario.sitd.userprofile.timing;

import com.teltario.sitd.userprofile.location.LocationProfile;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TimeProfile extends LocationProfile {
	/**
	 * The type defaults to 0xFF until a constructor sets it.
	 */
	int type = 0xFF;

	String tag = null;

	public TimeProfile(int type) {
		this.type = type;
	}

	@JsonCreator
	public TimeProfile(@JsonProperty("type") int type, @JsonProperty("time") long time,
					   @JsonProperty("tag") String tag) {
		this.type = type;
		setTime(time);
		this.tag = tag;
	}

	public static TimeProfile create(int type, long time, String tag) {
		return create(type, time, tag, null);
	}

	/**
	 * With a location, its coordinates and its timeInMillis are used and the time argument is
	 * ignored. Without one, the coordinates keep Double.MIN_VALUE.
	 */
	public static TimeProfile create(int type, long time, String tag, LocationProfile location) {
		TimeProfile instance = new TimeProfile(type);
		instance.tag = tag;

		if (location == null) {
			instance.timeInMillis = time;
		} else {
			instance.latitude = location.latitude;
			instance.longitude = location.longitude;
			instance.timeInMillis = location.timeInMillis;
		}

		return instance;
	}

	@Override
	public String toString() {
		return "TimeProfile [type=" + type + ", time=" + timeInMillis +
				", tag=" + tag +
				", lat=" + latitude + ", lon=" + longitude + "]";
	}

	public long getTime() {
		return timeInMillis;
	}

	public void setTime(long time) {
		timeInMillis = time;
	}

	public int getType() {
		return type;
	}

	public String getTag() {
		return tag;
	}
}
