package com.teltario.sitd.userprofile.timing;

import android.content.Context;
import android.content.Intent;

import com.teltario.pkgservice.TrackedReceiver;

import java.util.List;

public class TimingMonitor extends TrackedReceiver {

	public static List<GeoFenceResult> geoFenceHistory = null;

	@Override
	public void onReceiveTracked(Context context, Intent intent) {
	}

}
