/*
 * Hands each intent it receives to CalendarMonitor.processIntent, where all the monitor's
 * scheduling and location work happens.
 */
package com.teltario.pkgservice.location;

import android.content.Intent;

import com.teltario.pkgservice.TrackedIntentService;

public class CalendarMonitorService extends TrackedIntentService {

	public CalendarMonitorService() {
		super("calendar monitor");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CalendarMonitor.processIntent(this, intent);

	}

}
