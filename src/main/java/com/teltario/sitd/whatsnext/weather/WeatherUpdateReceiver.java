/*
 * Reacts to a broadcast carrying an int "content" extra. For values 5 and 7 it starts
 * ParseIntentService with the weather update action, but only while the feature is enabled. For 7
 * it also stores the current time under "latest_weather_update_time" in the "migration"
 * preferences, whatever that setting is.
 */
package com.teltario.sitd.whatsnext.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.teltario.sitd.tool.UtilityTools;
import com.teltario.sitd.whatsnext.service.ParseIntentService;

public class WeatherUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && intent.getAction() != null) {
			int function = intent.getIntExtra("content", 0);
			if (UtilityTools.isWhatsNextEnabled(context)) {
				if (function == 7 || function == 5) {
					Intent updateWeatherIntent = new Intent(context, ParseIntentService.class);
					updateWeatherIntent.setAction("com.teltario.sitd.whatsnext.weatherupdate");
					context.startService(updateWeatherIntent);
				}

			}
			if (function == 7) {
				SharedPreferences prefs = context.getSharedPreferences("migration", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = prefs.edit();
				// commit writes synchronously on the receiver's thread.
				editor.putLong("latest_weather_update_time", System.currentTimeMillis()).commit();

			}
		}

	}

}
