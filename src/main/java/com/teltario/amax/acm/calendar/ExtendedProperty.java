/*
 * Holds one name/value row from the calendar provider's extended properties table, read in two
 * steps: fetchColumnIndex maps column names to positions once per cursor, then create reads the
 * current row into the normalizing constructor. Event.parseExtendedProperties consumes lists of
 * these, matching on name.
 */
package com.teltario.amax.acm.calendar;

import android.database.Cursor;

public class ExtendedProperty implements Commonable {

    public final long eventId;
    public final String name;
    public final String value;


    /**
     * Negative event ids become -1; a null name or value is replaced with EMPTY.
     */
    public ExtendedProperty(long eventId, String name, String value) {
        this.eventId = eventId < 0 ? -1 : eventId;
        this.name = name == null ? EMPTY : name;
        this.value = value == null ? EMPTY : value;
    }

    /**
     * Returns null for a null or empty cursor or a null index; absent columns leave the -1 id and
     * null strings, which the constructor then normalizes.
     */
    public static ExtendedProperty create(Cursor cursor, ColumnIndex index) {
        ExtendedProperty ret = null;

        if (cursor != null && cursor.getCount() > 0 && index != null) {

            // Default values
            long eventId = -1;
            String name = null;
            String value = null;

            if (index.event_id != -1) {
                eventId = cursor.getLong(index.event_id);
            }

            if (index.property_name != -1) {
                name = cursor.getString(index.property_name);
            }

            if (index.property_value != -1) {
                value = cursor.getString(index.property_value);
            }

            ret = new ExtendedProperty(eventId, name, value);
        }

        return ret;
    }

    /**
     * Positions are -1 for absent columns; returns null for a null or empty cursor.
     */
    public static ColumnIndex fetchColumnIndex(Cursor cursor) {
        ColumnIndex ret = null;

        if (cursor != null && cursor.getCount() > 0) {
            int eventId = cursor.getColumnIndex("event_id");
            int name = cursor.getColumnIndex("name");
            int value = cursor.getColumnIndex("value");

            ret = ColumnIndex.createExtendedProperty(eventId, name, value);
        }

        return ret;
    }

    @Override
    public String toString() {
        return "ExtendedProperty [eventId=" + eventId + ", name=" + name + ", value=" + value + "]";
    }
}
