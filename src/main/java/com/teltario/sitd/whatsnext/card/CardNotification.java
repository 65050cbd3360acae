package com.teltario.sitd.whatsnext.card;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.wearable.WearableNotification;

/**
 * A card's notification: its big and small views, and its pages and replies on a watch.
 */
public class CardNotification {
    public final RemoteViews big;
    public final RemoteViews small;
    private WearableNotification wearable;

    public CardNotification(RemoteViews big, RemoteViews small) {
        this.big = big;
        this.small = small;
    }

    public CardNotification setWearable(WearableNotification wearable) {
        this.wearable = wearable;
        return this;
    }

    public Notification build(Context context, String title) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setContentTitle(title)
                .setContent(small)
                .setCustomBigContentView(big)
                .setDefaults(Notification.DEFAULT_VIBRATE);
        if (wearable != null) {
            builder.extend(wearable.toExtender(context));
        }
        return builder.build();
    }
}
