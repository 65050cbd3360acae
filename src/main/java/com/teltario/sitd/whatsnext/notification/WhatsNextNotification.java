/*
 * Keeps one status-bar notification (id NOTIFY_ID) showing the top showable card of a persistent
 * stack of card signatures (NotificationCards), and removes the notification when no such card is
 * left. Posting a card attaches a tap intent, a swipe-away intent and an RTC alarm, each a
 * PendingIntent aimed at NotificationRemovalService with its code in the action and in the
 * "NOTI_FUNCTION" extra. The service changes the stack for that code, then calls showFromStack,
 * which purges stale entries and either re-posts silently or calls dismissAll. Every show or hide
 * also refreshes the lock-screen widgets and writes 1 or 0 to EXTRA_INFO through the content
 * provider.
 */
package com.teltario.sitd.whatsnext.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;

import com.teltario.sitd.whatsnext.service.AnalyticsService;
import com.teltario.sitd.whatsnext.CardDeckActivity;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.NullProofIntentService;
import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardId;
import com.teltario.sitd.whatsnext.card.CardUpdater;
import com.teltario.sitd.whatsnext.contentprovider.WhatsNextContentProvider;

import java.util.List;

public class WhatsNextNotification {

    /**
     * Every card posts under this one id, so a new post replaces the previous card and a single
     * cancel hides whatever is shown.
     */
    private static final int NOTIFY_ID = 1220;

    /**
     * Runs on intents built by createFunctionIntent or createCardIntent; the code in the extra
     * selects the branch, and the card signature string is parsed back into a CardSignature.
     */
    public static class NotificationRemovalService extends
            NullProofIntentService {
        /**
         * Each value serves as the PendingIntent request code, the action suffix and the extra
         * value, so the four functions never share a PendingIntent.
         */
        public static final class Code {
            public static final int DELETE_ALL = 1224;
            public static final int DELETE_REMINDER = 1221;
            public static final int DELETE_VISIBLE = 1222;
            public static final int LAUNCH_ACTIVTY = 1223;
        }

        public NotificationRemovalService() {
            super("notification remover");
        }

        @Override
        protected void handleNonNullIntent(Intent intent) {

            // Opened for each intent and closed in the finally block, including when parsing the
            // signature throws.
            NotificationCards notifications = new NotificationCards(this);
            try {
                // A missing extra gives -1, which is not DELETE_ALL, so the signature is still
                // read and the default branch then logs an error.
                int requestCodeValue = intent.getIntExtra("NOTI_FUNCTION", -1);

                if (requestCodeValue == Code.DELETE_ALL) {
                    // DELETE_ALL intents carry no signature, so this case is handled before any
                    // signature parsing.
                    notifications.clear();
                    dismissAll(NotificationRemovalService.this);

                } else {
                    String signatureString = intent.getStringExtra("whatsnext_card_signature");
                    CardSignature signature = new CardSignature(signatureString);

                    switch (requestCodeValue) {
                    // The reminder alarm fired: the entry leaves the stack, but the card itself is
                    // not dismissed.
                    case Code.DELETE_REMINDER: {
                        notifications.remove(signature);
                        Logger.debug(this, "removing notification: " + signature);
                        break;
                    }
                    // The user swiped the notification away, so both the stack entry and the card
                    // are dismissed.
                    case Code.DELETE_VISIBLE: {
                        notifications.dismiss(signature);
                        dismissCard(signature);
                        Logger.debug(this, "dismissing notification: " + signature);
                        Logger.debug(this, "stack size = " + notifications.size());
                        break;
                    }
                    // Tap on the notification: it dismisses like a swipe, then opens the card deck
                    // at this card with the launch source set to Notification.
                    case Code.LAUNCH_ACTIVTY: {
                        notifications.dismiss(signature);
                        dismissCard(signature);
                        Intent cardDeckIntent = CardDeckActivity.createIntent(signature.cardId);
                        cardDeckIntent.putExtra("launch_source", AnalyticsService.LaunchSource.Notification.name());

                        try {
                            startActivity(cardDeckIntent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                    default:
                        Logger.error(this, "unrecognized notification removal option");
                        break;
                    }
                    // Runs after every single-card branch, default included, so the next showable
                    // card replaces the handled one, or the notification is hidden when none is
                    // left.
                    showFromStack(this, notifications);
                }
            } catch (IndexOutOfBoundsException oob) {
                Logger.logException(oob, "Signature pattern is not matched.");
            } catch (NullPointerException e) {
                Logger.logException(e, "Handle notification pending intent error");
            } finally {
                notifications.close();
            }
        }

        /**
         * A card that is no longer found is reported as an exception but not thrown, so the stack
         * update and re-show still run.
         */
        private void dismissCard(CardSignature signature) {
            Card card = CardUpdater.getCard(signature.cardId, signature.cardType);
            if (card != null) {
                card.dismiss(this);
            } else {
                Logger.reportException(new IllegalStateException("card not found: "
                        + signature));
            }
        }
    }

    // ///////////////////////main functions ///////////////////////

    public static void showCard(Context context, Card weatherCard, boolean silent) {
        // Posts first, then marks it shown, so lock-screen widgets refresh after the notification
        // exists.
        postCardNotification(context, weatherCard, silent);
        markNotificationShown(context);
        CardUpdater.updateLockScreenWidgets(context);
    }

    /**
     * Owns and closes its NotificationCards; showFromStack never closes the instance passed to it.
     */
    public static void refreshFromStack(Context context) {
        NotificationCards notifications = new NotificationCards(context);
        try {
            showFromStack(context, notifications);
        } finally {
            notifications.close();
        }
    }

    /**
     * Walks from the top of the stack: entries whose reminder is no longer showable are removed,
     * and the first showable card is posted silently. Example: stack [A stale, B showable] removes
     * A and shows B; stack [A stale] removes A and calls dismissAll.
     */
    public static void showFromStack(Context context, NotificationCards notifications) {
        Card nextCard = null;
        CardSignature topCard;

        Logger.debug(WhatsNextNotification.class,"Creating from stack");

        while ((topCard = notifications.peek()) != null) {

            Card target = CardUpdater.getCard(topCard.cardId, topCard.cardType);
            if (target == null) {
                // An entry whose card cannot be found stops the search without being removed, so
                // the notification is hidden while the entry stays on the stack.
                break;
            }
            if (target.getReminder().isShowable()) {
                nextCard = target;
                Logger.debug(WhatsNextNotification.class, "found valid notification card " + target.getName());
                break;
            } else {
                Logger.warn(WhatsNextNotification.class, "purging outdated notifications: " + topCard + " " + target);
                notifications.remove(topCard);
            }
        }
        if (nextCard != null) {
            Logger.debug(WhatsNextNotification.class, "created from stack " + nextCard.getName());
            showCard(context, nextCard, true);
        } else {
            Logger.debug(WhatsNextNotification.class, "removed due to empty stack");
            dismissAll(context);
        }
    }

    /**
     * A new post from the stack update is shown with sound and vibration. A removed old post or a
     * new card deck re-shows the stack silently, and in every other case the current notification
     * is left untouched.
     */
    public static void updateFromCards(Context context, boolean newCardDeck,
            List<Card> keepCards) {
        NotificationCards notifications = new NotificationCards(context);
        try {
            PostResult gnmResult = notifications.update(keepCards, context);

            if (gnmResult.newPost != null) {
                Logger.info(WhatsNextNotification.class, "new post found: " + gnmResult.newPost.getTitle());
                showCard(context, gnmResult.newPost, false);
            } else if (gnmResult.oldRemoved) {
                Logger.info(WhatsNextNotification.class, "old post removed ");
                showFromStack(context, notifications);
            } else if (newCardDeck) {
                showFromStack(context, notifications);
            }
        } finally {
            notifications.close();
        }
    }

    /**
     * Cancels the shared notification id, then refreshes widgets and writes 0 to EXTRA_INFO.
     */
    public static void dismissAll(Context context) {
        cancelNotification(context, NOTIFY_ID);
        CardUpdater.updateLockScreenWidgets(context);
        markNotificationHidden(context);
    }

    /**
     * showFromStack first purges stale top entries and may post a card, scheduling its reminder
     * alarm. dismissAll then hides the notification in all cases, while that alarm stays
     * scheduled.
     */
    public static void rebuildAndDismiss(Context context) {
        NotificationCards cards = NotificationCards.open(context);
        try {
            showFromStack(context, cards);
        } finally {
            cards.close();
        }
        dismissAll(context);
    }

    /**
     * Clearing runs inside NotificationRemovalService rather than on the caller's thread.
     */
    public static void requestClearStack(Context context) {
        context.startService(createFunctionIntent(NotificationRemovalService.Code.DELETE_ALL, context));
    }

    // //////////////////// show and dismiss notifications
    // /////////////////////

    private static void postCardNotification(Context context,
            Card weatherCard, boolean silent) {
        Notification notification = weatherCard.buildNotification(context);

        // Both intents carry this card's signature, and getPendingIntent cancels any earlier
        // PendingIntent for the same code first.
        notification.contentIntent = getPendingIntent(new CardSignature(weatherCard), NotificationRemovalService.Code.LAUNCH_ACTIVTY, context);
        notification.deleteIntent = getPendingIntent(new CardSignature(weatherCard), NotificationRemovalService.Code.DELETE_VISIBLE, context);

        // For a silent re-show, only the sound and the vibrate default bit are dropped. Example:
        // defaults DEFAULT_ALL (-1) & ~DEFAULT_VIBRATE (2) keeps lights and sound defaults.
        if (silent) {
            notification.sound = null;
            notification.defaults = notification.defaults
                    & ~Notification.DEFAULT_VIBRATE;
        }
        postNotification(context, notification, NOTIFY_ID);
        // At the reminder's trigger time the alarm sends DELETE_REMINDER, which pops this card and
        // shows the next one.
        scheduleAlarm(context, weatherCard);
    }

    /**
     * Cancels the id before notifying, so the card is posted as a new notification rather than an
     * update; a null notification is logged and not posted.
     */
    public static void postNotification(Context context,
            Notification notification, int notificationId) {
        if (null != notification) {
            NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
            notificationMgr.cancel(notificationId);

            Logger.log("dispatch notification " + notification.toString());

            notificationMgr.notify(notificationId, notification);
        } else {

            Logger.logException(
                    new NullPointerException(
                            "trying to show null notification!"),
                    "trying to show null notification!");
        }
    }

    private static void cancelNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Logger.log("cancel What's Next notification, " + nm.toString());
        nm.cancel(notificationId);
    }

    // /////////////////////////////////////////////////////////////////
    private static void scheduleAlarm(Context context, Card weatherCard) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getPendingIntent(new CardSignature(weatherCard), NotificationRemovalService.Code.DELETE_REMINDER, context);
        // RTC does not wake the device; an alarm due during sleep is delivered at the next wake.
        am.set(AlarmManager.RTC, weatherCard.getReminder().triggerTime, pi);
    }

    /**
     * Cancels both the reminder and the swipe-away PendingIntents for one signature; a null
     * signature does nothing.
     */
    private static void cancelPendingIntents(Context context,
            CardSignature card) {
        if (card != null) {
            cancelExistingIntent(card,
                    NotificationRemovalService.Code.DELETE_REMINDER, context);
            cancelExistingIntent(card,
                    NotificationRemovalService.Code.DELETE_VISIBLE, context);
        }
    }

    /**
     * PendingIntent matching ignores extras, so for each code there is one PendingIntent whatever
     * the card. FLAG_UPDATE_CURRENT replaces its signature extra, while FLAG_NO_CREATE returns
     * null when none exists and serves as a lookup.
     */
    private static PendingIntent createPendingIntent(CardSignature card,
            int requestCode, boolean create, Context context) {

        Intent noticeIntent = createCardIntent(card, requestCode, context);
        return PendingIntent.getService(context, requestCode, noticeIntent, create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE);
    }

    private static PendingIntent getPendingIntent(CardSignature card,
            int requestCode, Context context) {

        // new pending intent needed, cancel the old one and create new one
        cancelExistingIntent(card, requestCode, context);
        return createPendingIntent(card, requestCode, true, context);
    }

    /**
     * Cancels any alarm that uses the PendingIntent, then the PendingIntent itself, so a stale
     * reminder cannot fire for a card that is no longer shown.
     */
    private static void cancelExistingIntent(CardSignature card, int requestCode, Context context) {
        PendingIntent pi = createPendingIntent(card, requestCode, false, context);
        if (pi != null) {
            Logger.debug(WhatsNextNotification.class, "removing existing pending intent");
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * The signature goes as its string form and is rebuilt with new CardSignature(String) in the
     * service.
     */
    private static Intent createCardIntent(CardSignature card, int requestCode, Context context) {
        if (card == null) {
            throw new IllegalArgumentException("card signature cannot be null");
        }

        Intent noticeIntent = createFunctionIntent(requestCode, context);
        noticeIntent.putExtra("whatsnext_card_signature", card.toString());
        return noticeIntent;
    }

    private static Intent createFunctionIntent(int requestCode, Context context) {

        Intent noticeIntent = new Intent();
        noticeIntent.setClass(context, NotificationRemovalService.class);
        // The code is appended to the action, e.g. DELETE_REMINDER gives
        // "com.teltario.sitd.notification.function1221". This keeps each function's PendingIntent
        // distinct.
        noticeIntent.setAction(NOTIFICATION_FUNCTION_ACTION + requestCode);
        // Read back in handleNonNullIntent through the same literal "NOTI_FUNCTION".
        noticeIntent.putExtra(NOTIFICATION_FUNCTION, requestCode);
        return noticeIntent;

    }

    /**
     * Handled as DELETE_REMINDER: the card leaves the stack and the next one is shown. The
     * signature has a null card type.
     */
    public static void requestRemoveCard(CardId card, Context context) {
        context.startService(createCardIntent(new CardSignature(card, null), NotificationRemovalService.Code.DELETE_REMINDER, context));
    }

    // transcover/ transcover2 display
    private static void markNotificationShown(Context context) {
        updateExtraInfo(context, 1);
    }

    private static void markNotificationHidden(Context context) {
        updateExtraInfo(context, 0);
    }

    /**
     * Must match the literal key read in NotificationRemovalService.handleNonNullIntent.
     */
    private final static String NOTIFICATION_FUNCTION = "NOTI_FUNCTION";

    private final static String NOTIFICATION_FUNCTION_ACTION = "com.teltario.sitd.notification.function";

    /**
     * Writes the value into EXTRA_INFO of the row with _ID 1 at the "milk" path of the app's
     * provider. Any failure is logged and not rethrown, so showing or hiding the notification
     * never fails because of it.
     */
    private static void updateExtraInfo(Context context, int value) {
        ContentValues values = new ContentValues();
        values.put("EXTRA_INFO", value);
        String whereClause = "_ID" + "=?";
        String[] whereArgs = new String[] { "1" };

        try {
            context.getContentResolver().update(
                            Uri.withAppendedPath(WhatsNextContentProvider.CONTENT_URI,
                                            "milk"),
                            values, whereClause, whereArgs);
        } catch (Exception e) {
            Logger.logException(e, "update transcover error");
        }
    }
}
