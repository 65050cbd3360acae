package com.teltario.sitd.whatsnext.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.sitd.pkgevent.CalendarEvent;
import com.teltario.sitd.pkgevent.EventInfo;
import com.teltario.sitd.pkgevent.WeatherEvent;
import com.teltario.sitd.tool.UtilityTools;

/**
 * Receives the stack notification broadcasts that UtilityTools schedules: peek posts the stored
 * event, pop (the notification swiped away) drops the newest row and shows the next one, delete
 * (the self-remove alarm) empties the stack and removes the notification.
 */
public class StackNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.teltario.sitd.whatsnext.stack_notification_peek".equals(action)) {
            String type = intent.getStringExtra("type");
            String info = intent.getStringExtra("eventInfo");
            EventInfo event = "com.teltario.sitd.pkg.WEATHER".equals(type)
                    ? WeatherEvent.toEvent(info) : CalendarEvent.toEvent(info, context);
            UtilityTools.postCreateWhatsNextNotification(context, null, event, type,
                    intent.getLongExtra("receiveTime", 0));
        } else if ("com.teltario.sitd.whatsnext.stack_notification_pop".equals(action)) {
            UtilityTools.createWhatsNextNoficitaionFromStack(context);
        } else if ("com.teltario.sitd.whatsnext.stack_notification_delete".equals(action)) {
            UtilityTools.deleteAllNotifications(context);
            UtilityTools.cancelNotification(context);
        }
    }
}
