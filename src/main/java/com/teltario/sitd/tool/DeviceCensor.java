package com.teltario.sitd.tool;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public class DeviceCensor {
    public static boolean isWiFiEnable(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean isWiFiEnable = false;        
        try {
            isWiFiEnable = wifiMgr.isWifiEnabled();
        }
        catch (SecurityException e) {
            Log.e("DeviceCensor","non-system app cannot get wifi state",e);
        }
        return isWiFiEnable;
    }
    public static boolean isKitkat() {
        return Build.VERSION_CODES.KITKAT == Build.VERSION.SDK_INT ? true : false;
    }
}
