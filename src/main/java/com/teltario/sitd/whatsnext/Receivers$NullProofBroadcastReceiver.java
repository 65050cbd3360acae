/*
 * Base broadcast receiver that drops null intents with a logged warning. Every Receivers$ subclass
 * shown except FeedbackReceiver extends it.
 */
package com.teltario.sitd.whatsnext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class Receivers$NullProofBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            handleNonNullBroadcast(context, intent);
        } else {
            Logger.warn(getClass(), "Received null broadcast!");
        }
    }

    protected abstract void handleNonNullBroadcast(Context context, Intent intent);
}
