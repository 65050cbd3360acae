package com.teltario.sitd.tool;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Pending intents are kept in a static map shared by every instance, keyed by trigger time, so two
 * alarms set for the same millisecond keep only the later one.
 */
public class AlarmSetter {
	static  HashMap<Long, PendingIntent> _alarms = null;
	private Context _context = null;
	AlarmManager _alarmMgr = null;
	
	public class Alarm  {
		
	}
	
	@SuppressLint("UseSparseArrays")
	private AlarmSetter(Context context){
		_context = context;
		_alarmMgr = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
		if (null == _alarms)
			_alarms = new HashMap<Long, PendingIntent>();
	}
	
	public static AlarmSetter getInstances(Context context) {
		// Each call builds a new setter, but the static alarm map created by the first call is
		// kept.
		return new AlarmSetter(context);
	}

	public PendingIntent set(long when, int id, Intent i){
		// The broadcast intent can fire only once.
		PendingIntent pIntent = PendingIntent.getBroadcast(_context, id, i, PendingIntent.FLAG_ONE_SHOT);
		_alarmMgr.set(AlarmManager.RTC, when, pIntent);
		_alarms.put(when, pIntent);
		Log.d("Alarm Setter","Set alarm time: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(when)));
		return pIntent;
	}
}
