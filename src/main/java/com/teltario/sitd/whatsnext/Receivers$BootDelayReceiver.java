/*
 * On each broadcast, schedules message 0 to be sent to a DelayedMessageHandler 3000 ms later. The
 * message's effect is defined by that handler.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class Receivers$BootDelayReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(final Context context, Intent intent) {
        Handler handler = new DelayedMessageHandler(context);
        handler.sendEmptyMessageDelayed(0, 3000L);
    }
}
