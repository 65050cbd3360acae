/*
 * Runs forever as a worker that drains JuiceLocationService.geocoderAddressQueue, a shared queue
 * of reverse-geocoding requests. It takes a request only while the network is available. For each
 * one it strips the id prefix, asks Places for an address at the request's latitude and longitude,
 * copies the address field of the returned JSON into the request, and broadcasts the request as
 * the getGeocoderAddress extra. When the queue is empty or the network is down the thread sleeps
 * until it is interrupted, so whatever queues work or sees the network return must interrupt this
 * thread.
 */
package com.teltario.sitd.juice.location.place;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.juice.location.service.JuiceLocationService;
import com.teltario.pkgservice.location.LocationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacesGeocoderAddressRunnable implements Runnable {
    private Context context;
    
    public PlacesGeocoderAddressRunnable(Context context) {
        this.context = context;
    }
    
    @Override
    public void run() {
        while (true) {
            if (!JuiceLocationService.geocoderAddressQueue.isEmpty() && LocationUtils.isNetworkAvailable(context)) {
                JSONObject json = JuiceLocationService.geocoderAddressQueue.poll();
                // Starts empty so that a failure before the action is read still broadcasts, using
                // the default action.
                String actionName = "";
                try {
                    actionName = json.getString("actionName");
                    // Strips the prefix, so "getGeocoderAddress_5" becomes "5", and that value
                    // replaces the id in the request.
                    String id = json.getString("id").replace("getGeocoderAddress_", "");
                    json.put("id", id);
                    // Places returns a JSON string; only its address value is copied, and it
                    // receives the stripped id.
                    json.put("address", new JSONObject(new Places().getAddress(context, json.getDouble("latitude"), json.getDouble("longitude"), id)).get("address"));
                    broadcastMessage("getGeocoderAddress", json.toString(), actionName);
                } catch (JSONException e) {
                    // On any failure the request is broadcast as it stands, possibly without an
                    // address, so the requester still gets a reply.
                    broadcastMessage("getGeocoderAddress", json.toString(), actionName);
                } catch (Exception e) {
                    broadcastMessage("getGeocoderAddress", json.toString(), actionName);
                }
            } else {
                try {
                    // 沒有待處理的請求或網路不可用時休眠，直到執行緒被中斷喚醒
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    // After an interrupt the loop re-checks the queue and the network.
                    e.printStackTrace();
                }
            }

        }

    }
    
    /******************************************************************************************************************************************
              * 廣播通知
     ******************************************************************************************************************************************/
    private void broadcastMessage(String functionName, String jsonString, String actionName) {
        Intent intent = new Intent();
        intent.putExtra(functionName, jsonString);

        // An empty action, as when actionName could not be read, falls back to the
        // JuiceLocationService class name.
        if (actionName == null || actionName.length() <= 0) {
            actionName = JuiceLocationService.class.getName();
        }

        // 未指定 action 時，預設使用 JuiceLocationService 的類別名稱
        intent.setAction(actionName);

        // No package is set here, so delivery depends on the action alone.
        this.context.sendBroadcast(intent);
    }
}
