/*
 * Handles a single network-provider location fix. Its coordinates, time, accuracy, provider name
 * and a device identifier go into a JSON object, which is sent as the getUpdateLocation extra of a
 * broadcast restricted to this app's package. The listener then removes itself from the
 * LocationManager it was given. Context and LocationManager come only from the two-argument
 * constructor, and without a context every fix is just logged and ignored. Provider status
 * callbacks only log.
 */
package com.teltario.sitd.juice.location.listener;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.teltario.sitd.juice.location.service.JuiceLocationService;
import com.teltario.sitd.juice.location.util.Logger;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkLocationListener implements LocationListener {

    /**
     * Used only to unregister this listener once a fix has been broadcast.
     */
    private LocationManager locationManager = null;
    private Context context = null;

    public NetworkLocationListener() {
    }

    /**
     * locationManager must be non-null whenever context is, since onLocationChanged calls
     * removeUpdates on it right after broadcasting.
     */
    public NetworkLocationListener(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.d("Network onLocationChanged()");

        if (this.context == null) {
            Logger.d("onLocationChanged: context == null");
            return;
        }

        JSONObject json = new JSONObject();

        // A JSONException leaves a partial object that is still broadcast below.
        try {
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("time", location.getTime());
            json.put("accurancy", location.getAccuracy());
            json.put("provider", location.getProvider());
            json.put("mobileId", getMobileId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 利用廣播，把定位的資訊傳出
        broadcastMessage("getUpdateLocation", json.toString());
        // 在接收到定位資訊後，就停止定位
        this.locationManager.removeUpdates(this);
    }

    
    /******************************************************************************************************************************************
     **<span style="font-weight: 700;">廣播通知</span><br>
     **利用Context.sendBroadcast，把定位的資訊廣播出去<br>
     ******************************************************************************************************************************************/
    private void broadcastMessage(String functionName, String jsonString) {
        // The JuiceLocationService class name is never empty, so the fallback in the
        // three-argument overload is not reached from this call.
        broadcastMessage(functionName, jsonString, JuiceLocationService.class.getName());
    }

    
    
    private void broadcastMessage(String functionName, String jsonString, String actionName) {
        Intent intent = new Intent();
        // Receivers read the payload using the function name as the extra key.
        intent.putExtra(functionName, jsonString);

        if (actionName == null || actionName.length() <= 0) {
            actionName = JuiceLocationService.class.getName();
        }

        // 未指定 action 時，預設使用 JuiceLocationService 的類別名稱
        intent.setAction(actionName);
        // Delivery is confined to receivers in this app's package.
        intent.setPackage(this.context.getPackageName());

        this.context.sendBroadcast(intent);
    }

    
    @Override
    public void onProviderDisabled(String provider) {
        // Provider state changes are logged only and do not affect registration.
        Logger.d("Network onProviderDisabled()");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.d("Network onProviderEnabled()");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.d("Network onStatusChanged()");
    }

    // 由裝置 ID、SIM 序號與 ANDROID_ID 產生手機識別碼
    public String getMobileId() {
        // A null device ID, SIM serial or ANDROID_ID becomes the text "null" through the string
        // concatenation below. The ANDROID_ID hash fills the UUID's high 64 bits, and the device
        // ID hash shifted left 32 places, ORed with the SIM serial hash, fills the low 64 bits.
        final TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }
    
}
