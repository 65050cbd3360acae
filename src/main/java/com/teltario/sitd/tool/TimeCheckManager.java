/*
 * Schedules an alarm for the next of a set of daily check points, each a time of day in
 * milliseconds since local midnight. The points live in static collections, so every instance adds
 * to and reads one shared set; setCheckPoint must run before setAlarm, which passes the absolute
 * time to AlarmSetter.
 */
package com.teltario.sitd.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.TreeSet;

import org.joda.time.DateTime;

public class TimeCheckManager {
    private Context _context = null;
    private static TreeSet<Long> _timeList = null;
    private static HashMap<Long, String> _nameList = null;
    
    @SuppressLint("UseSparseArrays")
    public TimeCheckManager(Context context) {
        _context = context;
        if(_timeList == null)
            _timeList = new TreeSet<Long>();
        if(_nameList == null)
            _nameList = new HashMap<Long, String>();
    }
    
    public TimeCheckManager setCheckPoint(long... timeInMillis) {
        if(timeInMillis.length > 0) {
            for(long time : timeInMillis) {
                _timeList.add(time);
                Log.d("Time Check Manager", "Add time: " + time);
            }
        }
        return this;
    }
    
    public long setAlarm(long nowTime, int requestCode, Intent intent) {
        // Stays -1, with no alarm set, when no check point exists.
        long nextTime = -1;
        if(_timeList.isEmpty()) {
            Log.d("Time Check Manager", "No check point time.");
        } else {
            long hourTime = new DateTime(nowTime).getMillisOfDay();
            // ceiling is inclusive, so a point equal to the current time of day fires now.
            // Example: points 08:00 and 20:00 at 21:00 find none, wrap to 08:00, land before now
            // and get one day added, giving 08:00 tomorrow.
            Long time = _timeList.ceiling(hourTime);
            if(time == null)
                time = _timeList.ceiling(0l);
            
            DateTime newTime = new DateTime(nowTime);
            nextTime = (nowTime - newTime.getMillisOfDay()) + time;
            
            if(nextTime < nowTime) {
                nextTime += 86400000l;
            }
            
            AlarmSetter.getInstances(_context).set(nextTime, requestCode, intent);
        }
        return nextTime;
    }
}
