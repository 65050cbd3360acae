/*
 * Represents one reminder row of a calendar event as an immutable value with clamped fields.
 * fetchColumnIndex resolves column positions for a cursor, create reads the current row into the
 * clamping constructor, and withId and withEventId return copies that pass through the same
 * clamps.
 */
package com.teltario.amax.acm.calendar;

import android.database.Cursor;

public class Reminder implements Commonable {

    public final long id;
    public final long eventId;
    public final int minutes;
    public final int method;

    /**
     * Negative id, eventId or minutes become -1; a method outside 0 to 4 becomes 0, so method 7
     * and the -1 that create uses for an absent column both end up as 0.
     */
    public Reminder(long id, long eventId, int minutes, int method) {
        this.id = id < 0 ? -1 : id;
        this.eventId = eventId < 0 ? -1 : eventId;
        this.minutes = minutes < 0 ? -1 : minutes;
        this.method = (method < 0 || method > 4) ? 0 : method;
    }

    /**
     * Returns null for a null or empty cursor or a null index; columns absent from the index keep
     * their -1 defaults, which the constructor then clamps.
     */
    public static Reminder create(Cursor cursor, ColumnIndex index) {
        Reminder ret = null;

        if (cursor != null && cursor.getCount() > 0 && index != null) {

            // Default values
            long id = -1;
            long eventId = -1;
            int minutes = -1;
            int method = -1;

            if (index._id != -1) {
                id = cursor.getLong(index._id);
            }

            if (index.event_id != -1) {
                eventId = cursor.getLong(index.event_id);
            }

            if (index.minutes != -1) {
                minutes = cursor.getInt(index.minutes);
            }

            if (index.method != -1) {
                method = cursor.getInt(index.method);
            }

            ret = new Reminder(id, eventId, minutes, method);
        }

        return ret;
    }

    /**
     * getColumnIndex yields -1 for absent columns, which create checks before each read; returns
     * null for a null or empty cursor.
     */
    public static ColumnIndex fetchColumnIndex(Cursor cursor) {
        ColumnIndex ret = null;

        if (cursor != null && cursor.getCount() > 0) {
            int id = cursor.getColumnIndex("_id");
            int event_id = cursor.getColumnIndex("event_id");
            int minutes = cursor.getColumnIndex("minutes");
            int method = cursor.getColumnIndex("method");

            ret = ColumnIndex.createReminder(id, event_id, minutes, method);
        }

        return ret;
    }

    /**
     * Going through the constructor means a negative id is stored as -1.
     */
    public Reminder withId(long id) {
        return new Reminder(id, eventId, minutes, method);
    }

    public Reminder withEventId(long eventId) {
        return new Reminder(id, eventId, minutes, method);
    }

    @Override
    public String toString() {
        return "Reminder [id=" + id + ", eventId=" + eventId + ", minutes=" + minutes + ", method="
                + method + "]";
    }

}
