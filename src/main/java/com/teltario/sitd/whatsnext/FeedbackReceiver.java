/*
 * Responds to any broadcast, whatever its intent, by applying the app's UserVoice configuration
 * and then launching the UserVoice feedback screen in a color taken from the app resources.
 */
package com.teltario.sitd.whatsnext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.uservoice.uservoicesdk.UserVoice;

public class FeedbackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WhatsNextApp.initUserVoiceConfig(context);
        UserVoice.launchUserVoice(context, context.getResources().getColor(2131492894));
    }
}
