/*
 * Turns coordinates into an address string, or an address into latitude and longitude, using the
 * platform Geocoder and returning the result as JSON text. Both methods first fill a JSONObject
 * with the request values. They return it without a result field when the network is unavailable,
 * the lookup throws, or no match comes back. They share one static Geocoder that is created on
 * first use.
 */
package com.teltario.sitd.juice.location.place;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.pkgservice.location.LocationUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlace {

    /**
     * Static, so it is built from the Context of the first call and reused by every instance
     * afterwards.
     */
    private static Geocoder geocoder = null;

    /**
     * get address by latitude and longitude
     *
     * @param context   activity context
     * @param latitude  latitude value
     * @param longitude longitude value
     * @param id        request ID
     * @return address string
     */
    public String getAddress(Context context,
                             double latitude,
                             double longitude,
                             String id) {

        JSONObject json = new JSONObject();
        // The request values are added only for a non-empty id; with a null or "" id the reply can
        // hold at most the "address" field.
        if (!TextUtils.isEmpty(id)) {
            try {
                json.put("id", id);
                json.put("latitude", latitude);
                json.put("longitude", longitude);
            } catch (JSONException e) {
                // do nothing
            }
        }
        if (!LocationUtils.isNetworkAvailable(context)) {
            return json.toString();
        }
        String addrString = "";
        if (geocoder == null) {
            geocoder = new Geocoder(context);
        }
        List<Address> suggestionList;
        try {
            // Asks for up to 5 matches, but only the first one is used below.
            suggestionList = geocoder.getFromLocation(latitude, longitude, 5);
        } catch (Exception e) {
            return json.toString();
        }
        if (suggestionList == null || suggestionList.isEmpty()) {
            return json.toString();
        }

        //construct string
        for (int i = suggestionList.get(0).getMaxAddressLineIndex(); i >= 0; i--) {
            Log.d("nokiaddt", i + ">>" + suggestionList.get(0).getAddressLine(i));
            addrString += suggestionList.get(0).getAddressLine(i) + " ";
        }

        String subaddrString = "";

        // These four parts are joined with single spaces in the order country, admin area,
        // sub-admin area, locality, and any that are null are skipped.
        String country = suggestionList.get(0).getCountryName();
        String adminArea = suggestionList.get(0).getAdminArea();
        String subAdminArea = suggestionList.get(0).getSubAdminArea();
        String locality = suggestionList.get(0).getLocality();

        if (country != null) {
            subaddrString += country;
        }

        if (adminArea != null) {
            if (subaddrString.length() > 0) {
                subaddrString += " ";
            }
            subaddrString += adminArea;
        }

        if (subAdminArea != null) {
            if (subaddrString.length() > 0) {
                subaddrString += " ";
            }
            subaddrString += subAdminArea;
        }

        if (locality != null) {
            if (subaddrString.length() > 0) {
                subaddrString += " ";
            }
            subaddrString += locality;
        }

        // A single space stands in when all four parts are null, so the part after "---" is never
        // empty.
        if (subaddrString.length() <= 0) {
            subaddrString = " ";
        }

        try {
            // Gives, e.g., "Springfield 1 Main St ---US Illinois Springfield".
            json.put("address", (addrString + "---" + subaddrString));
        } catch (JSONException e) {
            // do nothing
        }

        return json.toString();
    }

    /**
     * get location by address
     *
     * @param context activity context
     * @param address address string
     * @param id      request ID
     * @return location String
     */
    public String getLocationByAddress(Context context,
                                       String address,
                                       String id) {
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(id)) {
            try {
                json.put("id", id);
                json.put("address", address);
            } catch (JSONException e) {
                // do nothing
            }
        }
        if (!LocationUtils.isNetworkAvailable(context)) {
            return json.toString();
        }
        if (geocoder == null) {
            geocoder = new Geocoder(context);
        }
        List<Address> suggestionList;

        try {
            // An empty list makes get(0) throw, and a null list throws too; the broad catch then
            // returns the reply without coordinates.
            suggestionList = geocoder.getFromLocationName(address, 5);
            json.put("latitude", suggestionList.get(0).getLatitude());
            json.put("longitude", suggestionList.get(0).getLongitude());
        } catch (Exception e) {
            return json.toString();
        }

        return json.toString();
    }
}
