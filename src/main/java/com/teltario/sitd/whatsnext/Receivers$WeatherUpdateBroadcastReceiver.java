/*
 * Refreshes WEATHER cards directly through the application object's updateCardsFor rather than
 * CardUpdater. It covers the app, widget, lock screen and forced notification targets.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.card.CardUpdater.Target;
import com.teltario.sitd.whatsnext.card.UpdateType;

public final class Receivers$WeatherUpdateBroadcastReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    protected void handleNonNullBroadcast(Context context, Intent intent) {
        Receivers.getWhatsNextApp(context).updateCardsFor(UpdateType.WEATHER,
                new Target[]{Target.APP, Target.WIDGET,
                Target.LOCKSCREEN, Target.FORCE_NOTIFICATION});
    }
}
