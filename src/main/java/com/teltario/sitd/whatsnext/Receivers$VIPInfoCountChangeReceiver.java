/*
 * Any broadcast requests a TIME_PASSED update limited to the widget and lock screen. Unlike the
 * language and time-zone receivers, it leaves out the app and notification targets.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.CardUpdater.Target;
import com.teltario.sitd.whatsnext.card.UpdateType;

public class Receivers$VIPInfoCountChangeReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        CardUpdater.requestUpdate(UpdateType.TIME_PASSED, context,
                Target.WIDGET, Target.LOCKSCREEN);
    }
}
