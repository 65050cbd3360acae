package com.teltario.sitd.whatsnext;

import android.content.Context;

import com.teltario.sitd.whatsnext.notification.WhatsNextNotification;

/**
 * The card reminders in the status bar: shown again from their stack when the services start, and
 * taken away with their stack when they stop.
 */
public class ReminderRegistry {
    private final Context context;

    private ReminderRegistry(Context context) {
        this.context = context;
    }

    public static ReminderRegistry getInstance(Context context) {
        return new ReminderRegistry(context.getApplicationContext());
    }

    public void register() {
        WhatsNextNotification.refreshFromStack(context);
    }

    public void unregister() {
        WhatsNextNotification.requestClearStack(context);
    }
}
