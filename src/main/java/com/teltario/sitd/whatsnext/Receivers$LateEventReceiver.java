/*
 * Logs the event extra and forwards all extras to CardUpdater as a LATE update. A missing extra
 * just logs null.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.UpdateType;

public class Receivers$LateEventReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        Logger.info(this, "late event found! " + intent.getStringExtra("event"));
        CardUpdater.requestUpdateWithBundle(UpdateType.LATE, context, intent.getExtras());
    }
}
