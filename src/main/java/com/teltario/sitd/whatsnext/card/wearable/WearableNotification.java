/*
 * Collects pages, an optional background drawable and reply actions, then turns them into a
 * WearableExtender in toExtender. Every message after the first becomes an extra page, with its
 * lines joined by newlines. Each action becomes a reply Action: its RemoteInput offers the given
 * choices, and its PendingIntent comes from WearRemoteInputService with the action's method,
 * destination and subject.
 */
package com.teltario.sitd.whatsnext.card.wearable;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.teltario.sitd.whatsnext.card.ContactMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * A card as a watch shows it: its pages, a background, and reply actions (call, message, mail)
 * whose voice or chosen replies WearRemoteInputService sends.
 */
public class WearableNotification {

    private final List<WearableMessage> messages = new ArrayList<WearableMessage>();
    /**
     * Each entry is {method, destination, replies, subject}. toExtender casts by these positions,
     * so addAction and toExtender must keep the same order.
     */
    private final List<Object[]> actions = new ArrayList<Object[]>();
    private int background = -1;

    public WearableNotification(WearableMessage first) {
        messages.add(first);
    }

    public WearableNotification addMessage(WearableMessage message) {
        messages.add(message);
        return this;
    }

    /** -1 for none. */
    public WearableNotification setBackground(int drawable) {
        background = drawable;
        return this;
    }

    public WearableNotification addAction(ContactMethod method, String destination, String[] replies, String subject) {
        actions.add(new Object[] {method, destination, replies, subject});
        return this;
    }

    public NotificationCompat.WearableExtender toExtender(Context context) {
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
        // Starts at 1, so the first message is not added as a page here; toString reads it
        // instead.
        for (int i = 1; i < messages.size(); i++) {
            WearableMessage page = messages.get(i);
            extender.addPage(new NotificationCompat.Builder(context)
                    .setContentTitle(page.title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(TextUtils.join("\n", page.lines)))
                    .build());
        }
        if (background != -1) {
            extender.setBackground(BitmapFactory.decodeResource(context.getResources(), background));
        }
        for (Object[] action : actions) {
            ContactMethod method = (ContactMethod) action[0];
            // Every action's input uses the same result key and is labelled with the method's
            // title.
            RemoteInput input = new RemoteInput.Builder("wear_extra_voice_reply")
                    .setLabel(method.getTitle(context)).setChoices((String[]) action[2]).build();
            extender.addAction(new NotificationCompat.Action.Builder(method.drawableForWear, method.getTitle(context),
                    WearRemoteInputService.createSendPendingIntent(method, (String) action[1], (String) action[3], context))
                    .addRemoteInput(input).build());
        }
        return extender;
    }

    /** The first page, for logs. */
    @Override
    public String toString() {
        // The constructor adds a first message, so index 0 exists.
        return TextUtils.join(" ", messages.get(0).lines);
    }

}
