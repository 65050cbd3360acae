/*
 * Reports a notification that was swiped away: it reads the message text and message id from the
 * extras and sends them through MessageStatusTask with the status "dismiss". Nothing is sent when
 * the intent has no extras.
 */
package com.teltario.sitd.whatsnext.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationDismissReceiver extends BroadcastReceiver {
    public NotificationDismissReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("tomcat", "swipe to dismiss notification");

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String receiveMessage = bundle.getString("receiveMessage");
            String messageId = bundle.getString("EmbeddedMessageId");
            Log.i("tomcat", "params: " + receiveMessage + ", dismiss, " + messageId);
            // The message text takes the first slot, where GCMIntentService puts its version
            // report.
            new MessageStatusTask(context).execute(
                        receiveMessage, "dismiss", messageId);
        } else {
            Log.i("tomcat", "bundle is null");
        }
    }
}
