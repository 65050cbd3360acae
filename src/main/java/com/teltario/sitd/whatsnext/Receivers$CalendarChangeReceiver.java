/*
 * While settings report the feature enabled, starts CalendarChangeService with the broadcast's
 * extras copied in. When the feature is disabled, the broadcast is dropped.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

public class Receivers$CalendarChangeReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        WhatsNextSettings settings = new WhatsNextSettings(context);
        if (settings.isEnabled()) {
            Intent caIntent = new Intent(context, Receivers$CalendarChangeService.class);
            // A broadcast with no extras adds none, so getExtras() in the service returns null and
            // the service falls back to its other checks.
            caIntent.putExtras(intent);
            context.startService(caIntent);
        }
    }
}
