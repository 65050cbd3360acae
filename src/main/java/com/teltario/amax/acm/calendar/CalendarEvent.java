package com.teltario.amax.acm.calendar;

import com.teltario.amax.acm.calendar.extend.CelebrationType;

import org.joda.time.Interval;

/**
 * A calendar event as a card shows it: title, time span (under both names its readers use),
 * recurrence, celebration type and the change made to it, if any.
 */
public class CalendarEvent {
    public final Event event;
    public final String title;
    public final Interval span;
    public final Interval timeSpan;
    public final boolean recurrent;
    public final CelebrationType celebrationType;
    public final EventChange change;

    public CalendarEvent(Event event, EventChange change) {
        this.event = event;
        this.title = event.title;
        this.span = event.time;
        this.timeSpan = event.time;
        this.recurrent = event.isRecurrent;
        this.celebrationType = event.celebrationType;
        this.change = change;
    }
}
