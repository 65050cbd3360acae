package com.teltario.sitd.whatsnext.card.calendar.render;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.teltario.sitd.whatsnext.card.CardNotification;
import com.teltario.sitd.whatsnext.card.CardType;
import com.teltario.sitd.whatsnext.card.TimestampType;
import com.teltario.sitd.whatsnext.card.calendar.CalendarCardData;
import com.teltario.sitd.whatsnext.view.CardLayout;

/**
 * Draws a calendar card for each place it shows: in the app, in the home widget, as a
 * notification, on the cover screen, and as a title.
 */
public interface CardRenderer {

    View inflateCard(CardType type, CalendarCardData data, View existing, Context context, int position,
            CardLayout cardLayout, boolean isStartCardAnim, int now, TimestampType output);

    RemoteViews createRemoteViews(CardType type, CalendarCardData data, Context context, int position,
            boolean readMessageNotification);

    CardNotification createNotification(CardType type, CalendarCardData data, Context context);

    RemoteViews createTranscoverView(CardType type, CalendarCardData data, Context context);

    String getCardTitle(CardType type, CalendarCardData data, Context context);
}
