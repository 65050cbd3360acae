/*
 * Reports whether location access is on, checking the GPS provider first and, under a Play
 * services condition, the network provider.
 */
package com.teltario.sitd.tool;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LocationAccessUtils {
    public static boolean isLocationAccessEnabled(Context ctx){
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean bLocationAccessEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The network provider counts only when GPS is off and isChinaSku is false; otherwise GPS
        // alone decides.
        if (!bLocationAccessEnabled && !isChinaSku(ctx)) {
            bLocationAccessEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        
        return bLocationAccessEnabled;
    }
    
    private static boolean isChinaSku(Context ctx) {
        // True only for SERVICE_MISSING; other non-success results, such as disabled or outdated
        // Play services, return false, so the network provider is still checked.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx)
                == ConnectionResult.SERVICE_MISSING;
    }
}
