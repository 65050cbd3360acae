/*
 * Queries the calendar from midnight today to the sync boundary, turns each remaining occurrence
 * into a CalendarCard (with a contact for celebrations) and picks its card type. Two refreshers
 * feed that choice: they record event URIs from their extras into the late and not-departed sets,
 * then refresh the deck through vipRefresher, so the next fetchCards sees the new entries. The
 * sets live per fetcher until onDestroy clears them. The static ready flag is set once any fetch
 * finishes.
 */
package com.teltario.sitd.whatsnext.card.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.teltario.amax.acm.calendar.CalendarEvent;
import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.amax.acm.calendar.extend.CelebrationType;
import com.teltario.pkgservice.calendar.CalendarSyncer;
import com.teltario.sitd.tool.ContactUtils;
import com.teltario.sitd.whatsnext.card.Card;
import com.teltario.sitd.whatsnext.card.CardData;
import com.teltario.sitd.whatsnext.card.CardFetcher;
import com.teltario.sitd.whatsnext.card.CardType;
import com.teltario.sitd.whatsnext.card.Contact;
import com.teltario.sitd.whatsnext.card.DeckRefresher;
import com.teltario.sitd.whatsnext.card.DeckRefreshers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The calendar's cards: each occurrence from the start of today to the fetch boundary that has not
 * ended. Birthdays and anniversaries become celebration cards; a cancelled event, an event the
 * user is late for or has not left for, an early-morning meeting tomorrow (before the earliest
 * alarm and half an hour) and an event within the hour get their own card types.
 */
public class CalendarCardFetcher implements CardFetcher {

    /**
     * Static and volatile, so isReady sees it from any thread and for any fetcher instance;
     * nothing here sets it back to false.
     */
    private static volatile boolean ready;

    /** Events the late-event detection reported, by URI. */
    private final Set<String> late = Collections.synchronizedSet(new HashSet<String>());
    /** Events the user has not left for, by URI. */
    private final Set<String> notDeparted = Collections.synchronizedSet(new HashSet<String>());

    public final DeckRefresher vipRefresher = DeckRefreshers.forFetcher(this);
    public final DeckRefresher vipSettingRefresher = DeckRefreshers.forFetcher(this);
    public final DeckRefresher zoneSettingRefresher = DeckRefreshers.forFetcher(this);
    public final DeckRefresher alarmRefresher = DeckRefreshers.forFetcher(this);

    public final DeckRefresher lateRefresher = new DeckRefresher() {
        @Override
        public CardData refresh(CardData current, Bundle additional, Context context) {
            if (additional != null && additional.getString("event") != null) {
                // Keeps the text before the first '-', so an id in CalendarCard's form, such as an
                // event URI followed by '-3600000', yields the URI that typeOf checks.
                late.add(additional.getString("event").split("-")[0]);
            }
            return vipRefresher.refresh(current, additional, context);
        }
    };

    public final DeckRefresher toDepartForRefresher = new DeckRefresher() {
        @Override
        public CardData refresh(CardData current, Bundle additional, Context context) {
            if (additional != null && additional.containsKey("event_id")) {
                // Builds the events content URI with the id appended, which typeOf compares
                // against event.getUri(); a bundle without the key leaves the set unchanged.
                notDeparted.add(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                        additional.getInt("event_id")).toString());
            }
            return vipRefresher.refresh(current, additional, context);
        }
    };

    /** Whether the calendar's cards have been fetched once. */
    public static boolean isReady(Context context) {
        return ready;
    }

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onDestroy(Context context) {
        // Late and not-departed reports do not outlive the fetcher; afterwards, events get the
        // types the other checks give.
        late.clear();
        notDeparted.clear();
    }

    @Override
    public List<Card> fetchCards(Context context) {
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        ContentValues period = new ContentValues();
        period.put("dtstart", today.getMillis());
        period.put("dtend", CalendarSyncer.getWhatsNextFetchBoundary(context));
        // Read once per fetch and shared by every event's early check.
        long earliestAlarm = new EarlyAlarmFinder(context).getEarliestAlarm();
        List<Card> cards = new ArrayList<Card>();
        for (Event event : CalendarManager.getInstance(context).findEvents(period)) {
            // The period starts at midnight, so today's occurrences that are already past come
            // back from the query and are dropped here.
            if (event.time.isBeforeNow()) {
                continue;
            }
            Card card = new CalendarCard(new CalendarCardData(new CalendarEvent(event, null), contactOf(event, context)),
                    typeOf(event, today, earliestAlarm), context);
            cards.add(card);
        }
        // Set only after the loop, so a first fetch that throws leaves isReady false.
        ready = true;
        return cards;
    }

    /**
     * The checks run in precedence order. A celebration wins over cancellation, cancellation over
     * a late or not-departed report, and those over the time-based early and countdown types.
     */
    private CardType typeOf(Event event, DateTime today, long earliestAlarm) {
        DateTime start = event.time.getStart();
        if (event.celebrationType == CelebrationType.Anniversary) {
            return CardType.ANNIVERSARY;
        }
        if (event.celebrationType == CelebrationType.Birthday) {
            // today.plusDays(1) is next midnight, so a birthday starting at any time today is
            // BIRTHDAY_TODAY and a later one is BIRTHDAY.
            return start.isBefore(today.plusDays(1)) ? CardType.BIRTHDAY_TODAY : CardType.BIRTHDAY;
        }
        if (event.isCanceled()) {
            return CardType.EVENT_CANCELLED;
        }
        if (late.contains(event.getUri())) {
            return CardType.EVENT_LATE_WITH_PARTICIPANT;
        }
        if (notDeparted.contains(event.getUri())) {
            return CardType.EVENT_NOT_DEPARTED_FOR;
        }
        // The comparison treats earliestAlarm as milliseconds since midnight. With a 7:00 alarm
        // (25,200,000) the limit is 27,000,000, so a timed meeting tomorrow at 7:15 (26,100,000)
        // is EVENT_EARLY and one at 7:45 is not.
        if (!event.isAllDay && start.withTimeAtStartOfDay().isEqual(today.plusDays(1))
                && start.getMillisOfDay() <= earliestAlarm + 30 * 60000L) {
            return CardType.EVENT_EARLY;
        }
        // Compares against the current time, not today, so anything starting within the next hour,
        // or already started and not dropped by fetchCards, counts down.
        if (start.isBefore(DateTime.now().plusHours(1))) {
            return CardType.EVENT_COUNTDOWN;
        }
        return CardType.EVENT_ORDINARY;
    }

    /** For a celebration, the contact it is of. */
    private static Contact contactOf(Event event, Context context) {
        // Ordinary events, and celebrations with a negative raw contact id, have no contact.
        if (event.celebrationType == CelebrationType.Non || event.rawContactId < 0) {
            return null;
        }
        return new Contact(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, event.rawContactId).toString(),
                event.title, ContactUtils.getFirstPhoneNumberForRaw(context, event.rawContactId),
                ContactUtils.getFirstEmailAddressForRaw(context, event.rawContactId));
    }
}
