/*
 * Builds an immutable attendee record from the current row of a cursor. A caller first gets a
 * ColumnIndex from fetchColumnIndex, then calls create with it. The index depends only on the
 * cursor's column names, so one index can serve every row. Columns missing from the cursor stay -1
 * or null, and the constructor turns them into -1, EMPTY or 0. The with methods copy the record
 * with one id replaced, and equality and hashing look at the email alone.
 */
package com.teltario.amax.acm.calendar;

import android.database.Cursor;

public class Attendee implements Commonable {
    public final long id;
    public final long eventId;
    public final String name;
    public final String email;
    public final int type;
    public final int relationship;
    public final int status;

    public Attendee(final long id, final long eventId,
             final String name, final String email,
             final int type, final int relationship, final int status) {
        // Any negative id becomes -1, which is the same value create leaves when the column is
        // absent.
        this.id = id < 0 ? -1 : id;
        this.eventId = eventId < 0 ? -1 : eventId;
        // Null text is replaced by the shared EMPTY constant, so name and email are never null
        // after construction.
        this.name = name == null ? EMPTY : name;
        this.email = email == null ? EMPTY : email;
        // Type outside 0..3, relationship outside 0..4 and status outside 0..4 fall back to 0. An
        // absent column (-1) also reads as 0.
        this.type = type < 0 || type > 3 ? 0 : type;
        this.relationship = relationship < 0 || relationship > 4 ? 0 : relationship;
        this.status = status < 0 || status > 4 ? 0 : status;
    }

    /**
     * Reads only the row the cursor currently points at and never moves the cursor. Returns null
     * for a null or empty cursor or a null index. Example: with an index from a cursor that lacks
     * attendeeStatus, status stays -1 and the constructor stores 0.
     */
    public static Attendee create(final Cursor cursor, final ColumnIndex colIndex) {
        Attendee attendee = null;
        if (cursor != null && cursor.getCount() > 0 && colIndex != null) {
            long id = -1;
            long eventId = -1;
            String name = null;
            String email = null;
            int type = -1;
            int relationship = -1;
            int status = -1;

            if (colIndex._id != -1)
                id = cursor.getLong(colIndex._id);
            if (colIndex.event_id != -1)
                eventId = cursor.getLong(colIndex.event_id);
            if (colIndex.attendee_name != -1)
                name = cursor.getString(colIndex.attendee_name);
            if (colIndex.attendee_email != -1)
                email = cursor.getString(colIndex.attendee_email);
            if (colIndex.attendee_relationship != -1)
                relationship = cursor.getInt(colIndex.attendee_relationship);
            if (colIndex.attendee_type != -1)
                type = cursor.getInt(colIndex.attendee_type);
            if (colIndex.attendee_status != -1)
                status = cursor.getInt(colIndex.attendee_status);

            attendee = new Attendee(id, eventId, name, email, type, relationship, status);
        }

        return attendee;
    }

    /**
     * Looks up each attendee column by name; getColumnIndex returns -1 for a missing column, and
     * ColumnIndex keeps that -1. A null or empty cursor gives a null index, which in turn makes
     * create return null.
     */
    public static ColumnIndex fetchColumnIndex(final Cursor cursor) {
        ColumnIndex colIndex = null;

        if (cursor != null && cursor.getCount() > 0) {
            final int id = cursor.getColumnIndex("_id");
            final int eventId = cursor.getColumnIndex("event_id");
            final int name = cursor.getColumnIndex("attendeeName");
            final int email = cursor.getColumnIndex("attendeeEmail");
            final int relationship = cursor.getColumnIndex("attendeeRelationship");
            final int type = cursor.getColumnIndex("attendeeType");
            final int status = cursor.getColumnIndex("attendeeStatus");

            colIndex = ColumnIndex.createAttendee(
                    id, eventId,
                    name, email,
                    relationship, type, status);
        }

        return colIndex;
    }

    /**
     * Sends every value back through the constructor; fields already normalized pass through
     * unchanged, and a negative argument becomes -1.
     */
    public Attendee withId(long id) {
        return new Attendee(id, eventId, name, email, type, relationship, status);
    }

    public Attendee withEventId(long eventId) {
        return new Attendee(id, eventId, name, email, type, relationship, status);
    }

    @Override
    public String toString() {
        return "Attendee [id=" + id +
                ", eventId=" + eventId +
                ", name=" + name +
                ", email=" + email +
                ", type=" + type +
                ", relationship=" + relationship +
                ", status=" + status +
                "]";
    }

    /**
     * Only email feeds the hash, matching equals, so two attendees with the same email but
     * different ids hash alike and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Attendee other = (Attendee) obj;
        if (email == null) {
            if (other.email != null)
                return false;
        } else if (!email.equals(other.email))
            return false;
        return true;
    }
}
