/*
 * Sorts a calendar event's recorded change into one of eight kinds, with a separate variant for
 * recurrent events. Each constant holds a hint string resource, a text suffix resource, a wear
 * text chosen from those two, and a cover builder made once per constant from the hint and text.
 * classify reads the event's EventChange and checks its fields in a fixed order: combined or extra
 * changes first, then a time shift, then a location change.
 */
package com.teltario.sitd.whatsnext.card.calendar;

import com.teltario.amax.acm.calendar.CalendarEvent;
import com.teltario.amax.acm.calendar.EventChange;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.card.calendar.render.TransCoverBuilder;

/**
 * Enumeration representing the modification types of a calendar event. Each
 * item has a 'hint' and a 'text' to describe the change.
 */
public enum ModificationType {

    MOVED(
            R.string.hint_event_location,
            R.string.text_changed_suffix),
    MOVED_RECURRENT(
            R.string.hint_event_location_recurrent,
            R.string.text_changed_suffix),
    PUT_FORWARD(
            R.string.hint_event_cancel_context,
            R.string.text_put_forward_suffix),
    PUT_FORWARD_RECURRENT(
            R.string.hint_event_cancel_context_recurrent,
            R.string.text_put_forward_suffix),
    POSTPONED(
            R.string.hint_event_cancel_context,
            R.string.text_postponed_suffix),
    POSTPONED_RECURRENT(
            R.string.hint_event_cancel_context_recurrent,
            R.string.text_postponed_suffix),
    MULTIPLE(
            R.string.hint_event_cancel_context,
            R.string.text_changed_suffix),
    MULTIPLE_RECURRENT(
            R.string.hint_event_cancel_context_recurrent,
            R.string.text_changed_suffix);

    /**
     * The hint string resource passed to the constructor; it also decides hintForWear and whether
     * transCoverBuilder is built.
     */
    public final int hint;
    /**
     * Only MOVED passes hint_event_location, so only MOVED gets the wear location suffix; every
     * other constant reuses its text resource.
     */
    public final int hintForWear;
    public final int text;
    /**
     * Built in the constructor with -1 as its third argument when hint is non-negative, otherwise
     * null.
     */
    public final TransCoverBuilder transCoverBuilder;

    ModificationType(int hint, int text) {
        this.hint = hint;
        this.text = text;
        if (hint >= 0)
            transCoverBuilder = new TransCoverBuilder(hint, text, -1);
        else
            transCoverBuilder = null;
        hintForWear = (hint == R.string.hint_event_location) ? R.string.wear_location_changed_suffix : text;
    }

    /**
     * Returns null when the event has no change or no checked field is set. A time shift from a
     * previous start of 10:00 to a start of 11:00 gives POSTPONED; a shift to 9:00, or an
     * unchanged start, gives PUT_FORWARD.
     */
    public static ModificationType classify(CalendarEvent event) {
        ModificationType modification = null;
        EventChange change = event.change;
        if (change != null) {
            // A new location together with a previous start, any otherChange, or a changeCount
            // above one counts as MULTIPLE, so the time and location branches below see only
            // single changes.
            if ((change.location != null && change.previousStartMillis != null) ||
                    change.otherChange != null ||
                    change.changeCount > 1) {
                // several changes
                modification = event.recurrent ? ModificationType.MULTIPLE_RECURRENT
                        : ModificationType.MULTIPLE;
            } else if (change.previousStartMillis != null) {
                // change=time
                modification =
                        (change.previousStartMillis < event.timeSpan.getStartMillis()) ?
                                (event.recurrent ? ModificationType.POSTPONED_RECURRENT
                                        : ModificationType.POSTPONED) :
                                (event.recurrent ? ModificationType.PUT_FORWARD_RECURRENT
                                        : ModificationType.PUT_FORWARD);
            } else if (change.location != null) {
                // change=location
                modification = event.recurrent ? ModificationType.MOVED_RECURRENT
                        : ModificationType.MOVED;
            }
        }
        return modification;
    }
}
