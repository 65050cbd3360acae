/*
 * Passes each broadcast that carries a non-empty action on to ParseIntentService. It builds a new
 * service intent with the same action and the broadcast's extras, then starts it. A null intent is
 * ignored, and a null or empty action is logged but not forwarded.
 */
package com.teltario.sitd.whatsnext.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.service.ParseIntentService;

@SuppressWarnings("all")
public class PkgReceiver extends BroadcastReceiver {
    /**
     * The static block builds this tag once, but onReceive logs through Logger with the class
     * instead.
     */
    static String TAG;

    static {
        TAG = "WhatsNEXT::PKG " + "Receiver";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Logger.i(PkgReceiver.class, ">> Receive action = " + intent.getAction());
            String action = intent.getAction();
            if (action != null && !action.isEmpty()) {
                // hand the broadcast over to the parsing service
                Intent msgIntent = new Intent(context, ParseIntentService.class);
                msgIntent.setAction(intent.getAction());
                // putExtras(intent) copies the broadcast's extras, so the service reads the keys
                // under the same names they were sent with.
                msgIntent.putExtras(intent);
                context.startService(msgIntent);
            }
        }
    }
}
