/*
 * Each constructor call replaces the shared static listener list with a new empty one.
 */
package com.teltario.sitd.userprofile.location;

import java.util.ArrayList;
import java.util.List;

public class RecognitionManager {
	private static List<LocationMonitoringListener> _locationMonitoringListener = null;
	
	public RecognitionManager()
	{
		_locationMonitoringListener = new ArrayList<LocationMonitoringListener>();
	}
}
