/*
 * Renders calendar cards that are not celebrations to each surface from one CalendarCardData: the
 * in-app view, the home widget, a big and small notification pair, the cover screen and a plain
 * title. Three helpers feed these surfaces. hint picks the type-specific line, time formats the
 * occurrence's span, and openEvent builds the view-event intent that the notification button
 * fires. The widget and title paths ignore the card type.
 */
package com.teltario.sitd.whatsnext.card.calendar.render;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.teltario.amax.acm.calendar.CalendarEvent;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.CardNotification;
import com.teltario.sitd.whatsnext.card.CardType;
import com.teltario.sitd.whatsnext.card.TimestampType;
import com.teltario.sitd.whatsnext.card.calendar.CalendarCardData;
import com.teltario.sitd.whatsnext.card.calendar.ModificationType;
import com.teltario.sitd.whatsnext.view.CardLayout;
import com.teltario.sitd.whatsnext.view.CountDownView;

/**
 * Draws the cards of calendar events that are not celebrations: title, time, place, and a hint
 * for the card type (cancelled, changed, early, late).
 */
public class EventRenderer implements CardRenderer {

    private static String hint(CardType type, CalendarEvent event, Context context) {
        // Only EVENT_MODIFIED reads the classification, and a null result gives an empty hint.
        ModificationType modification = ModificationType.classify(event);
        switch (type) {
            case EVENT_CANCELLED:
                return context.getString(R.string.canceled_message);
            case EVENT_MODIFIED:
                return modification == null ? "" : context.getString(modification.hint);
            case EVENT_EARLY:
                return context.getString(R.string.self_card_early_event_tag);
            case EVENT_LATE_WITH_PARTICIPANT:
            // Late and not-departed cards both show the same location-check hint.
            case EVENT_NOT_DEPARTED_FOR:
                return context.getString(R.string.start_soon_location_check);
            // Ordinary, countdown and all other types get no hint.
            default:
                return "";
        }
    }

    private static String time(CalendarEvent event, Context context) {
        // Formats start to end with time, date and abbreviated month in the device locale.
        return DateUtils.formatDateRange(context, event.span.getStartMillis(), event.span.getEndMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    private static Intent openEvent(CalendarEvent event) {
        // NEW_TASK lets the activity start from a PendingIntent fired by a notification, outside
        // any activity.
        return new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.event.id))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public View inflateCard(CardType type, CalendarCardData data, View existing, Context context, int position,
            CardLayout cardLayout, boolean isStartCardAnim, int now, TimestampType output) {
        // A recycled view is reused only when it matches this type's layout; otherwise a fresh
        // view is inflated for the type.
        if (!type.matchesView(existing, false)) {
            existing = type.inflateView(context, false);
        }
        CalendarEvent event = data.event;
        ((TextView) existing.findViewById(R.id.text_title)).setText(event.title);
        ((TextView) existing.findViewById(R.id.text_time)).setText(time(event, context));
        ((TextView) existing.findViewById(R.id.text_address)).setText(event.event.location);
        ((TextView) existing.findViewById(R.id.content)).setText(hint(type, event, context));
        CountDownView countDown = (CountDownView) existing.findViewById(R.id.countdown_component);
        // Layouts without a countdown return null here; a layout with one counts to the
        // occurrence's start millis.
        if (countDown != null) {
            countDown.setBase(event.span.getStartMillis());
        }
        return existing;
    }

    @Override
    public RemoteViews createRemoteViews(CardType type, CalendarCardData data, Context context, int position,
            boolean readMessageNotification) {
        // The widget layout is the same for every type and shows no hint.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_card_event);
        views.setTextViewText(R.id.text_title, data.event.title);
        views.setTextViewText(R.id.text_time, time(data.event, context));
        views.setTextViewText(R.id.text_address, data.event.event.location);
        return views;
    }

    @Override
    public CardNotification createNotification(CardType type, CalendarCardData data, Context context) {
        RemoteViews big = new RemoteViews(context.getPackageName(), type.bigNotificationLayout);
        RemoteViews small = new RemoteViews(context.getPackageName(), type.smallNotificationLayout);
        CalendarEvent event = data.event;
        // Both layouts get the title, time and hint; only the big one carries the address and the
        // button.
        for (RemoteViews views : new RemoteViews[] {big, small}) {
            views.setTextViewText(R.id.text_title, event.title);
            views.setTextViewText(R.id.text_time, time(event, context));
            views.setTextViewText(R.id.anniversary_hint, hint(type, event, context));
        }
        big.setTextViewText(R.id.text_address, event.event.location);
        // The request code is the event id cast to int, so each event keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes that intent when the notification is rebuilt.
        big.setOnClickPendingIntent(R.id.button_navigation, PendingIntent.getActivity(context, (int) event.event.id,
                openEvent(event), PendingIntent.FLAG_UPDATE_CURRENT));
        return new CardNotification(big, small);
    }

    @Override
    public RemoteViews createTranscoverView(CardType type, CalendarCardData data, Context context) {
        // Every event type uses the changed-card cover layout, with the hint as its header.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.transcover_calendar_event_changed_card);
        views.setTextViewText(R.id.transcover_change_header_text, hint(type, data.event, context));
        views.setTextViewText(R.id.transcover_change_header_location, data.event.event.location);
        views.setTextViewText(R.id.transcover_change_body_title, data.event.title);
        views.setTextViewText(R.id.transcover_change_body_time, time(data.event, context));
        return views;
    }

    @Override
    public String getCardTitle(CardType type, CalendarCardData data, Context context) {
        return data.event.title;
    }
}
