package com.teltario.sitd.whatsnext.card;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.teltario.sitd.whatsnext.R;

/**
 * One card of the deck: an item of a source shown as a card type. The deck is sorted by how far a
 * card's time lies from now. A dismissed card is remembered, so that it stays out of later decks.
 */
public abstract class Card {

    /**
     * How long a card's notification stays: until its trigger time.
     */
    public static class Reminder {
        public final long triggerTime;

        public Reminder(long triggerTime) {
            this.triggerTime = triggerTime;
        }

        public boolean isShowable() {
            return System.currentTimeMillis() < triggerTime;
        }
    }

    private static final String DISMISSED = "dismissed_cards";

    private final CardId id;
    private final CardType type;
    private boolean dismissed;

    protected Card(CardId id, CardType type, Context context) {
        this.id = id;
        this.type = type;
        this.dismissed = context.getSharedPreferences(DISMISSED, 0).contains(signature());
    }

    private String signature() {
        return type + "#" + id;
    }

    public CardId getId() {
        return id;
    }

    public CardType getType() {
        return type;
    }

    public abstract long getStartTime();

    /** The card's title for the user. */
    public abstract String getTitle(Context context);

    /** The title as its source holds it. */
    public abstract String getTitle();

    /** The card on the cover screen and as a widget. */
    public abstract RemoteViews buildRemoteViews(Context context);

    public abstract Notification buildNotification(Context context);

    /** The notification stays until the card's time is over. */
    public abstract Reminder getReminder();

    public String getName() {
        return signature() + " " + getTitle();
    }

    public double getDistance() {
        return Math.abs(getStartTime() - System.currentTimeMillis());
    }

    /** One display unit of the widget, two when expanded. */
    public int getHeight(boolean expanded, Context context) {
        int unit = context.getResources().getDimensionPixelSize(R.dimen.card_widget_display_unit_height);
        return expanded ? 2 * unit : unit;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void dismiss(Context context) {
        dismissed = true;
        context.getSharedPreferences(DISMISSED, 0).edit().putBoolean(signature(), true).commit();
    }

    public void dismissFromWidget(Context context) {
        dismiss(context);
    }

    @Override
    public String toString() {
        return getName();
    }
}
