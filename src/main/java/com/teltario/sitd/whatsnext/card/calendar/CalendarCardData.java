package com.teltario.sitd.whatsnext.card.calendar;

import com.teltario.amax.acm.calendar.CalendarEvent;
import com.teltario.sitd.whatsnext.card.Contact;

/**
 * What a calendar card shows: the event, and the contact it concerns, if any.
 */
public class CalendarCardData {
    public final CalendarEvent event;
    public final Contact contact;

    public CalendarCardData(CalendarEvent event, Contact contact) {
        this.event = event;
        this.contact = contact;
    }
}
