/*
 * Groups location fixes under a center. countWorkHour asks WorkHourUtil about each fix's time, and
 * toString reports that count. The class never syncs size with the locations list.
 */
package com.teltario.sitd.userprofile.location;

import java.util.ArrayList;
import java.util.List;

public class LocationGroup	{
	public List<LocationProfile> locations;
	public LocationProfile center;
	public Integer size;
	
	public LocationGroup(){
		locations = new ArrayList<LocationProfile>();
		center = null;
		size = 0;
	}
	
	/**
	 * Counts the fixes whose timeInMillis WorkHourUtil treats as a work hour. An empty list gives
	 * 0.
	 */
	public int countWorkHour()
	{
		int cnt = 0;
		for (LocationProfile locationProfile : locations)
			if (WorkHourUtil.isWorkHour(locationProfile.timeInMillis))
				cnt++;
		return cnt;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[center]" + center + "\n");
		sb.append("    [size] " + size + "  ");
		sb.append("[WorkHourCount]=" + countWorkHour());
		return sb.toString();
	}
}
