/*
 * Sends Android broadcasts whose extras carry JSON text, using the JuiceLocationService class name
 * as the action unless the caller gives another. broadcastMessage sends a string the caller has
 * already built, under a key the caller chooses. dispatchLocationResult turns a Location into a
 * JSON object and sends it under the fixed extra "getUpdateLocation".
 */
package com.teltario.sitd.juice.location.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.teltario.sitd.juice.location.service.JuiceLocationService;
import com.teltario.sitd.whatsnext.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcast support functions.
 *
 */
public class BroadCastUtils {

    /**
     * The string parameter is the extra key and jsonString is its value. A null or empty
     * actionName falls back to the service class name, so the message goes to the same action as
     * dispatchLocationResult.
     */
    public static void broadcastMessage(Context context, String string, String jsonString, String actionName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra(string, jsonString);
        if (actionName == null || actionName.length() <= 0) {
            actionName = JuiceLocationService.class.getName();
        }
        broadcastIntent.setAction(actionName);
        context.sendBroadcast(broadcastIntent);
        Logger.d("jsonString = " + jsonString);
        Logger.d("actionName = " + actionName);
    }

    public static void dispatchLocationResult(Context context, Location newLocation) {
        // Sends the location with isUseOldData set to false.
        dispatchLocationResult(context, newLocation, false);
    }

    public static void dispatchLocationResult(Context context, Location newLocation, boolean isUseOldData) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(JuiceLocationService.class.getName());
        JSONObject jsonLocationObject = new JSONObject();
        // A JSONException or a null newLocation stops filling at the put that fails. Whatever was
        // put before it, possibly nothing ("{}"), is still broadcast. isUseOldData travels under
        // the key "content".
        try {
            jsonLocationObject.put("latitude", newLocation.getLatitude());
            jsonLocationObject.put("longitude", newLocation.getLongitude());
            jsonLocationObject.put("accurancy", newLocation.getAccuracy());
            jsonLocationObject.put("provider", newLocation.getProvider());
            jsonLocationObject.put("time", newLocation.getTime());
            jsonLocationObject.put("content", isUseOldData);

        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }

        broadcastIntent.putExtra("getUpdateLocation", jsonLocationObject.toString());
        context.sendBroadcast(broadcastIntent);
    }
}
