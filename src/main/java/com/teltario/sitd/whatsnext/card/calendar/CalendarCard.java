/*
 * Wraps one occurrence of a calendar event as a deck card. The constructor builds the card id from
 * the event URI and the occurrence's start millis, so repeated occurrences of one event get
 * separate ids. It also fixes a renderer from the card type once. The context title, the
 * cover-screen view and the notification are then all delegated to that renderer, with the card's
 * type and data.
 */
package com.teltario.sitd.whatsnext.card.calendar;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardId;
import com.teltario.sitd.whatsnext.card.CardSource;
import com.teltario.sitd.whatsnext.card.CardType;
import com.teltario.sitd.whatsnext.card.calendar.render.CardRenderer;
import com.teltario.sitd.whatsnext.card.calendar.render.CelebrationRenderer;
import com.teltario.sitd.whatsnext.card.calendar.render.EventRenderer;

/**
 * The card of one occurrence of a calendar event, drawn by the celebration renderer for birthdays
 * and anniversaries and by the event renderer otherwise.
 */
public class CalendarCard extends Card {
    public final CalendarCardData data;
    public final CardRenderer renderer;

    public CalendarCard(CalendarCardData data, CardType type, Context context) {
        // The start millis are joined with '-', as in an event URI followed by '-3600000'. The
        // late refresher in the fetcher takes back the text before the first '-'.
        super(new CardId(CardSource.CALENDAR, data.event.event.getUri() + "-" + data.event.span.getStartMillis()), type, context);
        this.data = data;
        this.renderer = type == CardType.BIRTHDAY || type == CardType.BIRTHDAY_TODAY || type == CardType.ANNIVERSARY
                ? new CelebrationRenderer() : new EventRenderer();
    }

    @Override
    public long getStartTime() {
        return data.event.span.getStartMillis();
    }

    @Override
    public String getTitle(Context context) {
        return renderer.getCardTitle(getType(), data, context);
    }

    @Override
    public String getTitle() {
        return data.event.title;
    }

    @Override
    public RemoteViews buildRemoteViews(Context context) {
        return renderer.createTranscoverView(getType(), data, context);
    }

    @Override
    public Notification buildNotification(Context context) {
        return renderer.createNotification(getType(), data, context).build(context, getTitle(context));
    }

    @Override
    public Reminder getReminder() {
        // The reminder falls at the occurrence's end millis, not its start.
        return new Reminder(data.event.span.getEndMillis());
    }
}
