/*
 * Shuts the feature down for good. It marks the settings disabled and obsolete, closes open
 * screens through the finish broadcast, and disables the activities, the lock-screen widget
 * provider and this receiver in the package manager.
 */
package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.whatsnext.widget.LockScreenWidgetProvider;

public class Receivers$ObsoletionReceiver extends Receivers$NullProofBroadcastReceiver {

    @Override
    public void handleNonNullBroadcast(Context context, Intent intent) {
        WhatsNextSettings settings = new WhatsNextSettings(context);
        settings.setEnabled(false);
        // The obsolete flag makes BaseActivity finish on its next onResume, which covers
        // activities that were paused when the broadcast below went out.
        settings.setObsolete(true);
        settings.disableAll();
        // This action string matches the filter that BaseActivity registers, so any resumed screen
        // finishes itself.
        context.sendBroadcast(new Intent("com.teltario.stid.whatsnext.FINISH_WHATSNEXT_ACTIVITY"));
        Receivers.disableActivity(CardDeckActivity.class, context);
        Receivers.disableActivity(SettingActivity.class, context);
        Receivers.setComponentEnabled(LockScreenWidgetProvider.class, false, context);
        // Disabled last, so the earlier steps all run before the receiver stops getting
        // broadcasts.
        Receivers.setComponentEnabled(Receivers$ObsoletionReceiver.class, false, context);
    }
}
