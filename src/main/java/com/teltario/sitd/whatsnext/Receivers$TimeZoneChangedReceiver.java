/*
 * On a broadcast, syncs the Joda-Time default zone with the Java default, reloads the time
 * formats, and requests a ZONE update for the app, widget, lock screen and forced notification
 * targets.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.tool.TimeFormatUtil;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.CardUpdater.Target;
import com.teltario.sitd.whatsnext.card.UpdateType;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public class Receivers$TimeZoneChangedReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        // Joda-Time keeps its own default zone, so it is reset from java.util.TimeZone before the
        // formats and cards are rebuilt.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        TimeFormatUtil.reloadFormats(context);
        CardUpdater.requestUpdate(UpdateType.ZONE, context,
                Target.APP, Target.WIDGET,
                Target.LOCKSCREEN, Target.FORCE_NOTIFICATION);
    }
}
