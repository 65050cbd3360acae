package com.teltario.pkgservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Handles each start intent in turn on a worker thread, as IntentService does, and counts the
 * work in TrackedContentProvider.counter like the other Tracked classes.
 */
public abstract class TrackedIntentService extends Service {

    private final String name;
    /**
     * False leaves the service running after its intents are handled; it then stops itself.
     */
    private final boolean stopWhenHandled;
    private Looper serviceLooper;
    protected Handler mServiceHandler;

    public TrackedIntentService(String name) {
        this(name, true);
    }

    public TrackedIntentService(String name, boolean stopWhenHandled) {
        this.name = name;
        this.stopWhenHandled = stopWhenHandled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("TrackedIntentService[" + name + "]");
        thread.start();
        serviceLooper = thread.getLooper();
        mServiceHandler = new Handler(serviceLooper) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    TrackedContentProvider.counter.incrementAndGet();
                    onHandleIntent((Intent) msg.obj);
                } finally {
                    TrackedContentProvider.counter.decrementAndGet();
                }
                if (stopWhenHandled) {
                    stopSelf(msg.arg1);
                }
            }
        };
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        serviceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);
}
