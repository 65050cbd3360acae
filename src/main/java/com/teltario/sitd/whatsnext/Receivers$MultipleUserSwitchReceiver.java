/*
 * Handles user-switch broadcasts for the notification stack. Other actions fall through both
 * checks and have no effect.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.notification.WhatsNextNotification;

public class Receivers$MultipleUserSwitchReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        // On ACTION_USER_FOREGROUND refresh from the stack; on ACTION_USER_BACKGROUND
        // request clearing it.
        if (intent.getAction().equals(Intent.ACTION_USER_FOREGROUND))
            WhatsNextNotification.refreshFromStack(context);
        // These are two separate ifs rather than an else-if, but the actions differ, so at most
        // one branch runs.
        if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND))
            WhatsNextNotification.requestClearStack(context);
    }
}
