/*
 * Reloads the time formats, then requests a TIME_PASSED update for the app, widget, lock screen
 * and forced notification targets.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.tool.TimeFormatUtil;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.CardUpdater.Target;
import com.teltario.sitd.whatsnext.card.UpdateType;

public class Receivers$LanguageChangedReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        // Reloading first means the update requested next is built with the reloaded formats.
        TimeFormatUtil.reloadFormats(context);
        CardUpdater.requestUpdate(UpdateType.TIME_PASSED, context,
                Target.APP, Target.WIDGET,
                Target.LOCKSCREEN, Target.FORCE_NOTIFICATION);
    }
}
