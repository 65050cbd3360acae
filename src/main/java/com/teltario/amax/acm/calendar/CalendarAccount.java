/*
 * Builds an immutable calendar account record from one cursor row, in the same two steps as
 * Attendee. First fetchColumnIndex maps column names to positions, then create reads the current
 * row through that map. The constructor replaces null text with EMPTY, a negative id with -1 and
 * an out-of-range access level with 0.
 */
package com.teltario.amax.acm.calendar;

import android.database.Cursor;

public class CalendarAccount implements Commonable {
    public final long id;
    public final String accountName;
    public final String displayName;
    public final String type;
    public final int accessLevel;
    public final boolean isVisible;

    public CalendarAccount(final long id, final String accountName,
                            final String displayName, final String type,
                            final int accessLevel, final boolean isVisible) {
        this.id = id < 0 ? -1 : id;
        this.accountName = accountName == null ? EMPTY : accountName;
        this.displayName = displayName == null ? EMPTY : displayName;
        this.type = type == null ? EMPTY : type;
        // Levels outside 0..800 become 0. For example, 900 or the -1 left by a missing column both
        // store 0, while 700 is kept.
        this.accessLevel = accessLevel < 0 || accessLevel > 800 ? 0 : accessLevel;
        this.isVisible = isVisible;
    }

    public static CalendarAccount create(final Cursor cursor, final ColumnIndex colIndex) {
        CalendarAccount calendar = null;
        if (cursor != null && cursor.getCount() > 0 && colIndex != null) {
            long id;
            String accountName = null;
            String displayName = null;
            String type = null;
            int accessLevel = -1;
            boolean isVisible = true;

            // The id comes from calendar_id when the cursor has that column, otherwise from _id,
            // so rows that carry calendar_id use it in place of their own _id.
            if (colIndex.calendar_id != -1)
                id = cursor.getLong(colIndex.calendar_id);
            else
                id = cursor.getLong(colIndex._id);

            if (colIndex.account_name != -1)
                accountName = cursor.getString(colIndex.account_name);
            if (colIndex.calendar_display_name != -1)
                displayName = cursor.getString(colIndex.calendar_display_name);
            if (colIndex.account_type != -1)
                type = cursor.getString(colIndex.account_type);
            if (colIndex.calendar_access_level != -1)
                accessLevel = cursor.getInt(colIndex.calendar_access_level);
            // Only the exact value 1 counts as visible, so 0 or 2 both give false. A missing
            // column keeps the default true.
            if (colIndex.visible != -1) {
                if (1 == cursor.getInt(colIndex.visible))
                    isVisible = true;
                else
                    isVisible = false;
            }

            calendar = new CalendarAccount(id, accountName, displayName, type, accessLevel, isVisible);
        }
        return calendar;
    }

    /**
     * Looks up both _id and calendar_id so that create can choose which one supplies the id. A
     * null or empty cursor yields null, and create then returns null as well.
     */
    public static ColumnIndex fetchColumnIndex(final Cursor cursor) {
        ColumnIndex cIndex = null;
        if (cursor != null && cursor.getCount() > 0) {
            final int id = cursor.getColumnIndex("_id");
            final int calendarId = cursor.getColumnIndex("calendar_id");
            final int accoutName = cursor.getColumnIndex("account_name");
            final int displayName = cursor.getColumnIndex("calendar_displayName");
            final int type = cursor.getColumnIndex("account_type");
            final int accessLevel = cursor.getColumnIndex("calendar_access_level");
            final int visible = cursor.getColumnIndex("visible");

            cIndex = ColumnIndex.createAccount(id, calendarId,
                    accoutName, displayName,
                    type, accessLevel, visible);
        }

        return cIndex;
    }

    @Override
    public String toString() {
        return "CalendarAccount [id=" + id +
                ", accountName=" + accountName +
                ", displayName=" + displayName +
                ", type=" + type +
                ", accessLevel=" + accessLevel +
                ", isVisible=" + isVisible +
                "]";
    }
}
