/*
 * Requests a VIP card update, logs receipt, and tells the analytics service that VIP data exists.
 * The update is requested before the analytics call.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.amax.analytics.AnalyticsService;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.card.UpdateType;

public class Receivers$VIPChangeReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        CardUpdater.requestUpdate(UpdateType.VIP, context);
        Logger.info(this, "received VIP intent");
        AnalyticsService.setVipExistence(context);
    }
}
