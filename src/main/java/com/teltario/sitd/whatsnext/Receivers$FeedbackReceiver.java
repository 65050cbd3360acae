/*
 * Extends BroadcastReceiver directly, so there is no null-intent check, though the intent is never
 * read. It shows feedback through the app, then makes one further call with the context.
 */
package com.teltario.sitd.whatsnext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class Receivers$FeedbackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Receivers.getWhatsNextApp(context).showFeedback();
        com.uservoice.uservoicesdk.n.dO(context);
    }
}
