package com.teltario.sitd.whatsnext;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Boot work deferred by a message (what 0): announces that the delayed boot is complete, for the
 * parts that start then.
 */
public class DelayedMessageHandler extends Handler {
    private final Context context;

    public DelayedMessageHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            context.sendBroadcast(new Intent("com.teltario.sitd.whatsnext.ACTION_DELAY_BOOT_COMPLETED"));
        }
    }
}
