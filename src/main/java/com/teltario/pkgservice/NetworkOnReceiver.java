/*
 * One-shot receiver that waits for a connectivity-change broadcast and, once LocationUtils reports
 * a network, runs the subclass's onNetworkOn and then unregisters itself. It only listens after
 * registerTo has been called. The volatile taskRunning flag lets callers on different threads set
 * and read whether work is in progress.
 */
package com.teltario.pkgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltario.pkgservice.location.LocationUtils;

/**
 * The receiver when the network is on
 */

public abstract class NetworkOnReceiver extends BroadcastReceiver {

    private static final IntentFilter networkIntentFilter;

    static {
        networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public boolean isTaskRunning() {
        return taskRunning;
    }

    public void setTaskRunning(boolean taskRunning) {
        this.taskRunning = taskRunning;
    }

    private volatile boolean taskRunning = false;

    /**
     * Unregistering first keeps the receiver registered only once even if registerTo is called
     * repeatedly; the exception thrown when it was not yet registered is swallowed.
     */
    public void registerTo(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (RuntimeException ignored) {
        }
        context.registerReceiver(this, networkIntentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocationUtils.isNetworkAvailable(context)) {
            onNetworkOn(context);
            // This runs after the callback, so a callback that throws leaves the receiver
            // registered.
            context.unregisterReceiver(this);
        }
    }

    public abstract void onNetworkOn(Context context);
}
