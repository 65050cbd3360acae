package com.teltario.sitd.juice.location.place;

import android.content.Context;

import com.teltario.sitd.juice.location.util.MobileInfoExtracter;

/**
 * Picks the geocoding backend on every call, depending on whether Google Play is installed. Both
 * backends return a JSON string.
 */
public class Places {

    /**
     * get address by latitude and longitude
     * @param context activity context
     * @param latitude latitude value
     * @param longitude longitude value
     * @param id request ID
     * @return address string
     */
    public String getAddress(final Context context,
                             final double latitude,
                             final double longitude,
                             final String id) {
        if (MobileInfoExtracter.isGooglePlayInstalled(context)) {
            // A new instance per call keeps BaiduPlace's result field separate for each request.
            return new GooglePlace().getAddress(context, latitude, longitude, id);
        } else {
            return new BaiduPlace().getAddress(context, latitude, longitude, id);
        }
    }

    /**
     * get location by address
     * @param context activity context
     * @param address address string
     * @param id request ID
     * @return location String
     */
    public String getLocationByAddress(final Context context,
                                       final String address,
                                       final String id) {
        if (MobileInfoExtracter.isGooglePlayInstalled(context)) {
            return new GooglePlace().getLocationByAddress(context, address, id);
        } else {
            return new BaiduPlace().getLocationByAddress(context, address, id);
        }
    }
}
