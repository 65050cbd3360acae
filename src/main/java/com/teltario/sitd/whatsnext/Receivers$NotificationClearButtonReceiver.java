/*
 * Any broadcast that reaches this receiver requests clearing the notification stack through
 * WhatsNextNotification. The intent is ignored.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.notification.WhatsNextNotification;

public class Receivers$NotificationClearButtonReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        WhatsNextNotification.requestClearStack(context);
    }
}
