/*
 * Maps calendar data fields to their column positions in a cursor, with -1 meaning the column is
 * absent. Each static factory fills only the fields for one kind of record and passes -1 for all
 * the rest to the private constructor. The constructor turns any negative position into -1. Record
 * builders such as Attendee.create and CalendarAccount.create read these fields and skip any
 * column whose position is -1.
 */
package com.teltario.amax.acm.calendar;

/**
 * Fields are package-private so record classes in this package can read positions directly. There
 * are no setters, and every instance comes from one of the static factories.
 */
public final class ColumnIndex {
    // event
    final int _id;
    /**
     * Shared by the attendee, event, extended property and reminder indexes; the account index
     * leaves it -1.
     */
    final int event_id;
    final int title;
    final int event_location;
    final int description;
    final int dtstart;
    final int dtend;
    final int begin;
    final int end;
    final int duration;
    final int event_timezone;
    final int all_day;
    final int available;
    final int rrule;
    final int organizer;
    // has_attendee means if this 'event' has been invited someone
    final int has_attendee;
    final int has_alarm;
    final int has_extended_properties;

    // attendees
    final int attendee_name;
    final int attendee_email;
    final int attendee_relationship;
    final int attendee_type;
    final int attendee_status;

    // account
    final int calendar_id;
    final int account_name;
    // maybe hasn't displayName
    final int calendar_display_name;
    final int account_type;
    final int calendar_access_level;
    final int visible;

    // extended properties
    final int property_name;
    final int property_value;

    // reminders
    final int minutes;
    final int method;

    /**
     * Takes all 33 positions in field order. A negative value, such as -1 from getColumnIndex or a
     * caller's -5, is stored as -1, so a single != -1 check finds any missing column. Arguments
     * are positional only, so shifting one by a place silently maps a column to the wrong field.
     */
    private ColumnIndex(
            final int _id, final int event_id, final int title,
            final int event_location, final int description, final int dtstart,
            final int dtend, final int begin, final int end, final int duration,
            final int event_timezone, final int all_day, final int available,
            final int rrule, final int organizer,
            final int has_attendee, final int has_alarm, final int has_extended_properties,
            final int attendee_name, final int attendee_email,
            final int attendee_relationship, final int attendee_type, final int attendee_status,
            final int calendar_id, final int account_name, final int calendar_display_name,
            final int account_type, final int calendar_access_level, final int visible,
            final int property_name, final int property_value,
            final int minutes, final int method) {
        this._id = _id < 0 ? -1 : _id;
        this.event_id = event_id < 0 ? -1 : event_id;
        this.title = title < 0 ? -1 : title;
        this.event_location = event_location < 0 ? -1 : event_location;
        this.description = description < 0 ? -1 : description;
        this.dtstart = dtstart < 0 ? -1 : dtstart;
        this.dtend = dtend < 0 ? -1 : dtend;
        this.begin = begin < 0 ? -1 : begin;
        this.end = end < 0 ? -1 : end;
        this.duration = duration < 0 ? -1 : duration;
        this.event_timezone = event_timezone < 0 ? -1 : event_timezone;
        this.all_day = all_day < 0 ? -1 : all_day;
        this.available = available < 0 ? -1 : available;
        this.rrule = rrule < 0 ? -1 : rrule;
        this.organizer = organizer < 0 ? -1 : organizer;
        this.has_attendee = has_attendee < 0 ? -1 : has_attendee;
        this.has_alarm = has_alarm < 0 ? -1 : has_alarm;
        this.has_extended_properties = has_extended_properties < 0 ? -1 : has_extended_properties;

        this.attendee_name = attendee_name < 0 ? -1 : attendee_name;
        this.attendee_email = attendee_email < 0 ? -1 : attendee_email;
        this.attendee_relationship = attendee_relationship < 0 ? -1 : attendee_relationship;
        this.attendee_type = attendee_type < 0 ? -1 : attendee_type;
        this.attendee_status = attendee_status < 0 ? -1 : attendee_status;

        this.calendar_id = calendar_id < 0 ? -1 : calendar_id;
        this.account_name = account_name < 0 ? -1 : account_name;
        this.calendar_display_name = calendar_display_name < 0 ? -1 : calendar_display_name;
        this.account_type = account_type < 0 ? -1 : account_type;
        this.calendar_access_level = calendar_access_level < 0 ? -1 : calendar_access_level;
        this.visible = visible < 0 ? -1 : visible;

        this.property_name = property_name < 0 ? -1 : property_name;
        this.property_value = property_value < 0 ? -1 : property_value;

        this.minutes = minutes < 0 ? -1 : minutes;
        this.method = method < 0 ? -1 : method;
    }

    /**
     * Fills _id, event_id and the five attendee positions. Relationship comes before type in the
     * parameter list, matching the order Attendee.fetchColumnIndex passes them.
     */
    public static ColumnIndex createAttendee(
            final int _id, final int event_id,
            final int name, final int email,
            final int relationship, final int type, final int status) {
        return new ColumnIndex(
                _id, event_id, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1,
                name, email, relationship, type, status,
                -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1);
    }

    /**
     * Fills _id, calendar_id and the five account positions; event_id stays -1, so an account
     * index never points at an event column.
     */
    public static ColumnIndex createAccount(
            final int _id, final int calendar_id, final int account_name,
            final int display_name, final int account_type,
            final int accessLevel, final int visible) {
        return new ColumnIndex(
                _id, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1,
                -1, -1, -1, -1, -1,
                calendar_id, account_name, display_name, account_type, accessLevel,
                visible, -1, -1, -1, -1);
    }

    /**
     * The parameter order differs from the constructor's: timezone and all-day come before
     * dtstart. The body puts each value back into its named slot. Besides the event group,
     * calendar_id is the only field it sets.
     */
    public static ColumnIndex createEvent(
            final int _id, final int event_id, final int title,
            final int event_location, final int description,
            final int event_timezone, final int all_day,
            final int dtstart, final int dtend,
            final int begin, final int end, final int duration,
            final int rrule, final int available, final int organizer,
            final int calendar_id,
            final int has_attendee, final int has_alarm, final int has_extended_properties) {
        return new ColumnIndex(
                _id, event_id, title, event_location, description, dtstart,
                dtend, begin, end, duration, event_timezone, all_day, available,
                rrule, organizer, has_attendee, has_alarm, has_extended_properties,
                -1, -1, -1, -1, -1,
                calendar_id, -1, -1, -1, -1, -1,
                -1, -1, -1, -1);
    }

    /**
     * Sets only event_id and the name and value positions, so _id stays -1 and a reader of this
     * index has no row id column.
     */
    public static ColumnIndex createExtendedProperty(
            final int event_id,
            final int property_name, final int property_value) {
        return new ColumnIndex(
                -1, event_id, -1, -1, -1, -1,
                -1, -1, -1, -1,
                -1, -1, -1, -1,
                -1, -1, -1, -1,
                -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1,
                -1, property_name, property_value, -1, -1);
    }

    /**
     * Sets _id, event_id, minutes and method; every other position is -1.
     */
    public static ColumnIndex createReminder(
            final int _id, final int event_id,
            final int minutes, final int method) {
        return new ColumnIndex(
                _id, event_id, -1, -1, -1, -1,
                -1, -1, -1, -1,
                -1, -1, -1, -1,
                -1, -1, -1, -1,
                -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1,
                -1, -1, -1, minutes, method);
    }

    /**
     * Lists every position, -1 included, so printing an index shows which columns the cursor
     * lacked.
     */
    @Override
    public String toString() {
        return "ColumnIndex [_id=" + _id +
                ", event_id=" + event_id +
                ", title=" + title +
                ", event_location=" + event_location +
                ", description=" + description +
                ", dtstart=" + dtstart +
                ", dtend=" + dtend +
                ", begin=" + begin +
                ", end=" + end +
                ", duration=" + duration +
                ", event_timezone=" + event_timezone +
                ", all_day=" + all_day +
                ", available=" + available +
                ", rrule=" + rrule +
                ", organizer=" + organizer +
                ", has_attendee=" + has_attendee +
                ", has_alarm=" + has_alarm +
                ", has_extended_properties=" + has_extended_properties +
                ", attendee_name=" + attendee_name +
                ", attendee_email=" + attendee_email +
                ", attendee_relationship=" + attendee_relationship +
                ", attendee_type=" + attendee_type +
                ", attendee_status=" + attendee_status +
                ", calendar_id=" + calendar_id +
                ", account_name=" + account_name +
                ", calendar_display_name=" + calendar_display_name +
                ", account_type=" + account_type +
                ", calendar_access_level=" + calendar_access_level +
                ", visible=" + visible +
                ", property_name=" + property_name +
                ", property_value=" + property_value +
                ", minutes=" + minutes +
                ", method=" + method +
                "]";
    }

}
