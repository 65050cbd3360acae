package com.teltario.sitd.juice.location;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.teltario.sitd.juice.location.util.BroadCastUtils;

/**
 * One location fix at a requested priority, over Android's location providers, broadcast as
 * JuiceLocationService's result. Priorities as Google Play services numbers them: 100 high
 * accuracy (GPS), 102 balanced and 104 low power (network), 105 no power (passive). The stop timer
 * hands the service startCode 3, which answers with the newest known fix.
 */
public class LocationInformationProvider {

    private final Service service;
    private final LocationManager locationManager;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BroadCastUtils.dispatchLocationResult(service, location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationInformationProvider(Service service) {
        this.service = service;
        this.locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    public void connectLocationClient(int priority) {
        String provider = priority == 100 ? LocationManager.GPS_PROVIDER
                : priority == 105 ? LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        BaiduLocation.setStopTimer(service, 20000L);
    }

    /** Broadcasts the newest fix any provider knows, marked as old data. */
    public void responseByLastUpdate() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        if (newest != null) {
            BroadCastUtils.dispatchLocationResult(service, newest, true);
        }
    }

    public void disconnectLocationClient() {
        locationManager.removeUpdates(listener);
        BaiduLocation.cancelAlarmManager();
    }
}
