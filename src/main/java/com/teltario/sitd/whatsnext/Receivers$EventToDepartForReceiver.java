/*
 * Logs the event_id extra, or -1 when it is missing, and passes all extras to CardUpdater as a
 * TO_DEPART_FOR update. It is switched on and off apart from the other receivers, through
 * setEventToDepartForEnabled.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.UpdateType;

public class Receivers$EventToDepartForReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        Logger.info(this, "event to depart for found! "
                + intent.getIntExtra("event_id", -1));
        CardUpdater.requestUpdateWithBundle(UpdateType.TO_DEPART_FOR, context, intent.getExtras());
    }
}
