/*
 * Passes the extras of each received broadcast on to GCMIntentService, so the work runs on that
 * service's worker thread and not in onReceive.
 */
package com.teltario.sitd.whatsnext.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    public GCMBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent worker = new Intent(context, GCMIntentService.class);
        worker.putExtras(intent.getExtras());
        context.startService(worker);
    }
}
