/*
 * Builds and reshapes org.json objects for location data. createLocationJSON packs one fix into a
 * flat object. The two ByBaidu methods take fields from a response whose payload sits under
 * "result", and copy its top-level "id" into a new object. Each method catches the JSON errors it
 * expects, logs an ErrorCode value and returns the object as built so far, so callers may get an
 * object missing some keys.
 */
package com.teltario.sitd.juice.location.util;

import com.teltario.sitd.whatsnext.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Juice location long short power provider utility, provided with location,
 * get address support functions.
 *
 */
public class JSONUtils {

    /**
     * Uses the same "accurancy" key as BroadCastUtils.dispatchLocationResult. A NaN coordinate
     * makes put throw JSONException, which is logged, and the keys put before it stay in the
     * object.
     */
    public static JSONObject createLocationJSON(double latitude, double longitude,
            long timeStamp, float accurancy, String provider, String mobileId) {
        JSONObject jsonLocationObject = new JSONObject();
        try {
            jsonLocationObject.put("latitude", latitude);
            jsonLocationObject.put("longitude", longitude);
            jsonLocationObject.put("time", timeStamp);
            jsonLocationObject.put("accurancy", accurancy);
            jsonLocationObject.put("provider", provider);
            jsonLocationObject.put("mobileId", mobileId);

        } catch (JSONException e) {
            Logger.w("There is an exception when receive location, Error code is " + ErrorCode.ErrorCodeEnum.JSONError);
        } catch (NullPointerException e) {
            Logger.w("There is an exception when receive location, Error code is " + ErrorCode.ErrorCodeEnum.NullPointError);
        }
        return jsonLocationObject;
    }

    /**
     * Reads result.formatted_address and the province, city, district and street of
     * result.addressComponent, which are joined with no separator. It returns "address" as
     * formatted + "---" + components. For example, formatted "A" with province "P", city "C" and
     * the rest empty gives "A---PC". A missing result or addressComponent only leaves its part
     * empty.
     */
    public static JSONObject createGetAddressJSONByBaidu(JSONObject jsonObject) {

        JSONObject addressComponentJSONObject = null;
        JSONObject addresJSONObject = null;
        try {
            addresJSONObject = jsonObject.getJSONObject("result");
        } catch (JSONException e) {
            Logger.w("Error code is " + ErrorCode.ErrorCodeEnum.JSONError);
        }
        String address = "";
        if (addresJSONObject != null) {
            address = addresJSONObject.optString("formatted_address");
        }

        String roughCountryName = "";
        if (addresJSONObject != null) {
            try {
                addressComponentJSONObject = addresJSONObject.getJSONObject("addressComponent");
            } catch (JSONException e) {
                Logger.w("Error code is " + ErrorCode.ErrorCodeEnum.JSONError);
            }
        }

        if (addressComponentJSONObject != null) {
            roughCountryName += addressComponentJSONObject.optString("province");
            roughCountryName += addressComponentJSONObject.optString("city");
            roughCountryName += addressComponentJSONObject.optString("district");
            roughCountryName += addressComponentJSONObject.optString("street");

        }

        JSONObject returJSONObject = new JSONObject();
        try {
            // A missing top-level "id" makes getString throw before "address" is put, so the
            // returned object is then empty.
            returJSONObject.put("id", jsonObject.getString("id"));
            returJSONObject.put("address", address + "---" + roughCountryName);

        } catch (JSONException e) {
            Logger.w("Error code is " + ErrorCode.ErrorCodeEnum.JSONError);
        } catch (NullPointerException e) {
            Logger.w("Error code is " + ErrorCode.ErrorCodeEnum.NullPointError);
        } catch (Exception e) {
            Logger.w("Error code is " + e.toString());
        }

        return returJSONObject;
    }

    /**
     * Joins result.location.lat and lng into "lat,lng" text, then splits it again so "latitude"
     * and "longitude" are stored as strings, not numbers.
     */
    public static JSONObject createGetLocationJSONByBaidu(JSONObject jsonObject) {
        // location part
        JSONObject locationJSONObject = null;
        try {
            locationJSONObject = jsonObject.getJSONObject("result").getJSONObject("location");
        } catch (JSONException e) {
            Logger.w("Error code is " + ErrorCode.ErrorCodeEnum.JSONError);
        }
        String location = "";
        if (locationJSONObject != null) {
            location = locationJSONObject.optString("lat") + "," + locationJSONObject.optString("lng");
        }

        JSONObject returJSONObject = new JSONObject();
        try {
            returJSONObject.put("id", jsonObject.getString("id"));
            Logger.d(">>>>>id=" + returJSONObject.getString("id"));
            // With no location object, location is "", and splitting it gives one empty element.
            // "latitude" becomes "" and index 1 throws ArrayIndexOutOfBoundsException, leaving
            // "longitude" out.
            returJSONObject.put("latitude", location.split(",")[0]);
            returJSONObject.put("longitude", location.split(",")[1]);

        } catch (JSONException e) {
            Logger.w("Error code is " + ErrorCode.ErrorCodeEnum.JSONError);
        } catch (NullPointerException e) {
            Logger.w("Error code is " + ErrorCode.ErrorCodeEnum.NullPointError);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.w("Error code is " + ErrorCode.ErrorCodeEnum.ArrayIndexOutOfBoundsError);
        } catch (Exception e) {
            Logger.w("Error code is " + e.toString());
        }

        return returJSONObject;
    }

}
