package com.teltario.sitd.juice.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.teltario.sitd.juice.location.service.JuiceLocationService;
import com.teltario.sitd.juice.location.util.BroadCastUtils;
import com.teltario.sitd.juice.location.util.TimeUtilitys;

/**
 * Location fixes through the Baidu client, for devices without Google Play services. Each fix is
 * broadcast as JuiceLocationService's result; the stop timer hands the service startCode 3.
 */
public class BaiduLocation {

    public LocationClient mLocationClient;

    private static Context alarmContext;
    private static PendingIntent stopIntent;

    public BaiduLocation(final Service service) {
        mLocationClient = new LocationClient(service);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                Location location = new Location("baidu");
                location.setLatitude(bdLocation.getLatitude());
                location.setLongitude(bdLocation.getLongitude());
                location.setAccuracy(bdLocation.getRadius());
                location.setTime(TimeUtilitys.getMilliSecondByDateString(bdLocation.getTime(),
                        TimeUtilitys.BAIDU_DATE_FORMAT_PATTERN));
                BroadCastUtils.dispatchLocationResult(service, location);
            }
        });
    }

    /** Hands JuiceLocationService startCode 3 after {@code delay} milliseconds. */
    public static void setStopTimer(Context context, long delay) {
        Intent intent = new Intent(context, JuiceLocationService.class);
        intent.putExtra("startCode", 3);
        alarmContext = context;
        stopIntent = PendingIntent.getService(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, stopIntent);
    }

    public static void cancelAlarmManager() {
        if (stopIntent != null) {
            ((AlarmManager) alarmContext.getSystemService(Context.ALARM_SERVICE)).cancel(stopIntent);
            stopIntent = null;
        }
    }
}
