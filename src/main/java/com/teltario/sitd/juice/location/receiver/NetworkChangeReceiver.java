package com.teltario.sitd.juice.location.receiver;

import android.content.Context;
import android.content.Intent;

import com.teltario.pkgservice.TrackedReceiver;
import com.teltario.sitd.juice.location.service.JuiceLocationService;
import com.teltario.sitd.juice.location.util.Logger;
import com.teltario.pkgservice.location.LocationUtils;

import java.util.Calendar;

public class NetworkChangeReceiver extends TrackedReceiver {
  private long lastReceiveTime = 0;

  @Override
  public void onReceiveTracked(Context context, Intent intent) {
    Logger.d("got network changed");
    long now = Calendar.getInstance().getTime().getTime();
    // Acts only when a network is up and more than 30 seconds (30000 ms) have passed since the
    // last start, so a burst of change broadcasts starts the service once.
    if (LocationUtils.isNetworkAvailable(context) && (now - lastReceiveTime) > 30000) {
      Logger.d("network is available");
      // Updated only on a start, so broadcasts while offline do not push the window back.
      lastReceiveTime = now;
      Intent it = new Intent(context, JuiceLocationService.class);
      it.putExtra("startCode", 30);
      context.startService(it);
    }
  }
}
