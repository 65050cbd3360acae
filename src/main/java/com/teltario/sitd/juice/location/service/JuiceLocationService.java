/*
 * An Android started service that hands each start intent to one of two main-looper handlers,
 * chosen on each start by whether Google Play is installed. The intent's "startCode" extra picks
 * the action: 1 starts a location request and 3 handles a timeout, which stops location and then
 * the service. Other codes are ignored. The Google path uses a LocationInformationProvider created
 * on first use. The Baidu path uses a BaiduLocation and its LocationClient, both held in static
 * fields. onDestroy releases both paths and then ends the process.
 */
package com.teltario.sitd.juice.location.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.teltario.sitd.juice.location.BaiduLocation;
import com.teltario.sitd.juice.location.LocationInformationProvider;
import com.teltario.sitd.juice.location.util.MobileInfoExtracter;
import com.teltario.sitd.whatsnext.Logger;
import com.baidu.location.LocationClient;

public class JuiceLocationService extends Service {

    /**
     * Created only in onStartCommand on the Google path; googleHandler relies on it being set
     * before a message arrives.
     */
    private LocationInformationProvider lip = null;
    /**
     * Static, so it outlives a single service instance until onDestroy clears it.
     */
    private static BaiduLocation baiduLocation = null;
    private static LocationClient baiduLocationClient = null;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("onStartCommand()");
        // A null intent is ignored; START_NOT_STICKY keeps the system from restarting the service
        // after it is killed with no pending starts.
        if (intent != null) {
            if (MobileInfoExtracter.isGooglePlayInstalled(this)) {
                if (lip == null) {
                    lip = new LocationInformationProvider(this);
                }
                // The intent is posted as a message, so handling runs on the main looper, one
                // start at a time and in order.
                Message msg = new Message();
                msg.obj = intent;
                googleHandler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.obj = intent;
                baiduHandler.sendMessage(msg);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Handler googleHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(android.os.Message msg) {
            Intent intent = (Intent) msg.obj;
            // A missing startCode gives -1, which matches no case; a missing "accurancy" gives
            // 102, which is passed on unchanged.
            int type = intent.getIntExtra("startCode", -1);
            int requestPriority = intent.getIntExtra("accurancy", 102);
            switch (type) {

                // start a location request
                case 1:
                    getLocation(requestPriority);
                    break;

                // request timed out
                case 3:
                    postProcessTimeOut();
                    break;
            }
        }

        ;
    };

    private Handler baiduHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            Intent intent = (Intent) msg.obj;
            int type = intent.getIntExtra("startCode", -1);
            switch (type) {
                // start a location request
                case 1:
                    startBaiduLocation();
                    break;
                // request timed out
                case 3:
                    stopBaiduLocationClient();
                    break;
            }
        }

        ;
    };

    private void getLocation(int requestPriority) {
        lip.connectLocationClient(requestPriority);
    }

    /**
     * Answers with the last known update before disconnecting, and only then stops the service.
     */
    private void postProcessTimeOut() {
        lip.responseByLastUpdate();
        lip.disconnectLocationClient();
        this.stopSelf();
    }

    private void startBaiduLocation() {
        if (!getLocationClient()) {
            Logger.w("can't get cn location client");
            return;
        }

        baiduLocationClient.start();
        BaiduLocation.setStopTimer(getApplicationContext(), 20000L);
    }

    /**
     * get CN location client
     *
     * @return whether the {@link LocationClient} can be got
     */
    private boolean getLocationClient() {
        // Creates BaiduLocation on first use and caches its mLocationClient in the static field;
        // it returns true only if a client exists, and a null client is read again on the next
        // call.
        boolean hasClient = false;
        if (baiduLocation == null) {
            baiduLocation = new BaiduLocation(this);
        }
        if (baiduLocation != null) {
            if (baiduLocationClient == null) {
                baiduLocationClient = baiduLocation.mLocationClient;
            }
            if (baiduLocationClient != null) {
                hasClient = true;
            }
        }
        return hasClient;
    }

    /**
     * A timeout arriving before any start still builds the client here, because getLocationClient
     * runs first.
     */
    private void stopBaiduLocationClient() {
        if (!getLocationClient()) {
            Logger.w("can't get cn location client");
            return;
        }
        if (baiduLocationClient != null) {
            baiduLocationClient.stop();
        }
        BaiduLocation.cancelAlarmManager();
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        Logger.d("onDestroy()");
        super.onDestroy();
        if (lip != null) {
            lip.disconnectLocationClient();
        }
        // Clearing the static fields means the next service instance builds new Baidu objects.
        if (baiduLocationClient != null) {
            baiduLocationClient.stop();
            baiduLocationClient = null;
        }
        if (baiduLocation != null) {
            baiduLocation = null;
        }
        // Ends the whole app process after the cleanup above.
        System.exit(0);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
