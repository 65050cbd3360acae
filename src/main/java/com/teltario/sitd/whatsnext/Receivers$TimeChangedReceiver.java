/*
 * Any broadcast that reaches this receiver makes the application object refresh its cards with the
 * TIME_SET update type. The intent is ignored.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.card.UpdateType;

public class Receivers$TimeChangedReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        Receivers.getWhatsNextApp(context).updateCards(UpdateType.TIME_SET);
    }
}
