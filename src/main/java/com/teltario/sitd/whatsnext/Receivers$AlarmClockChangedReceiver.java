/*
 * Any broadcast that reaches this receiver makes the application object refresh its cards with the
 * ALARM update type. The intent's contents are ignored.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.card.UpdateType;

public class Receivers$AlarmClockChangedReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        Receivers.getWhatsNextApp(context).updateCards(UpdateType.ALARM);
    }
}
